/*
 * Stand-in for the native libraries AUDIO_ENCODER_ANDROID and AUDIO_DECODER_ANDROID, which are not
 * to be had: the natives of com.melraro.va.libs.TSAudioEncoder and TSAudioDecoder, an IMA ADPCM
 * pair. A frame is a mono IMA ADPCM block as in WAV: the first sample (16 bits, little-endian),
 * the step index and a zero byte, then a 4-bit code a sample, the low nibble first.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define MAX_CODERS 256

static const int steps[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
    73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
    494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
    2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
    11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
static const int index_shift[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

/* A coder's state: the step index carried from frame to frame; a handle is its slot + 1. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int used[MAX_CODERS], step_index[MAX_CODERS];

static void create(JNIEnv *env, jintArray out) {
    jint handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CODERS && !handle; i++) {
        if (!used[i]) {
            used[i] = 1;
            step_index[i] = 0;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, out, 0, 1, &handle);
}

static void release_coder(int handle) {
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_CODERS)
        used[handle - 1] = 0;
    pthread_mutex_unlock(&lock);
}

static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

/* Decodes a 4-bit code against the predictor and index, which it moves on. */
static int expand(int code, int *predictor, int *index) {
    int step = steps[*index], diff = step >> 3;
    if (code & 4) diff += step;
    if (code & 2) diff += step >> 1;
    if (code & 1) diff += step >> 2;
    *predictor = clamp(code & 8 ? *predictor - diff : *predictor + diff, -32768, 32767);
    *index = clamp(*index + index_shift[code], 0, 88);
    return *predictor;
}

static int compress(int sample, int *predictor, int *index) {
    int step = steps[*index], diff = sample - *predictor, code = 0;
    if (diff < 0) {
        code = 8;
        diff = -diff;
    }
    if (diff >= step) { code |= 4; diff -= step; }
    if (diff >= step >> 1) { code |= 2; diff -= step >> 1; }
    if (diff >= step >> 2) code |= 1;
    expand(code, predictor, index);
    return code;
}

/* inSize samples in; outSize: room in bytes in, bytes written out. */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_TSAudioEncoder_encode(JNIEnv *env, jclass cls,
        jint handle, jshortArray in, jint inStart, jint inSize, jbyteArray out, jint outStart, jintArray outSize) {
    if (handle <= 0 || handle > MAX_CODERS || !used[handle - 1] || inSize < 1)
        return -1;
    jint room;
    (*env)->GetIntArrayRegion(env, outSize, 0, 1, &room);
    jint size = 4 + inSize / 2;
    if (size > room)
        return -2;
    jshort *pcm = malloc(inSize * sizeof *pcm);
    jbyte *block = calloc(size, 1);
    (*env)->GetShortArrayRegion(env, in, inStart, inSize, pcm);
    int predictor = pcm[0], *index = &step_index[handle - 1];
    block[0] = predictor & 0xFF;
    block[1] = (predictor >> 8) & 0xFF;
    block[2] = *index;
    for (int i = 1; i < size * 2 - 7; i++) {
        int code = compress(pcm[i < inSize ? i : inSize - 1], &predictor, index);
        block[4 + (i - 1) / 2] |= (i - 1) % 2 ? code << 4 : code;
    }
    (*env)->SetByteArrayRegion(env, out, outStart, size, block);
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &size);
    free(pcm);
    free(block);
    return 0;
}

/* inSize bytes in; outSize: room in samples in, samples written out. */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_TSAudioDecoder_decode(JNIEnv *env, jclass cls,
        jint handle, jbyteArray in, jint inStart, jint inSize, jshortArray out, jint outStart, jintArray outSize) {
    if (handle <= 0 || handle > MAX_CODERS || !used[handle - 1] || inSize < 4)
        return -1;
    jint room, count = 1 + (inSize - 4) * 2;
    (*env)->GetIntArrayRegion(env, outSize, 0, 1, &room);
    if (count > room)
        return -2;
    unsigned char *block = malloc(inSize);
    jshort *pcm = malloc(count * sizeof *pcm);
    (*env)->GetByteArrayRegion(env, in, inStart, inSize, (jbyte *) block);
    int predictor = (short) (block[0] | block[1] << 8), index = clamp(block[2], 0, 88);
    pcm[0] = predictor;
    for (int i = 1; i < count; i++) {
        int byte = block[4 + (i - 1) / 2];
        pcm[i] = expand((i - 1) % 2 ? byte >> 4 : byte & 15, &predictor, &index);
    }
    (*env)->SetShortArrayRegion(env, out, outStart, count, pcm);
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &count);
    free(block);
    free(pcm);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioEncoder_create(JNIEnv *env, jclass cls, jint type, jintArray out) {
    create(env, out);
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioDecoder_create(JNIEnv *env, jclass cls, jintArray out) {
    create(env, out);
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioEncoder_close(JNIEnv *env, jclass cls, jint handle) {
    release_coder(handle);
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioDecoder_close(JNIEnv *env, jclass cls, jint handle) {
    release_coder(handle);
}
