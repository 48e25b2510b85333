/*
 * Stand-in for the native library TSVideoDecoder, which is not to be had: the natives of
 * com.melraro.va.libs.H264Decoder, handed on to libavcodec (H.264) and libswscale (to RGB565).
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <pthread.h>

#define MAX_DECODERS 256

typedef struct decoder {
    AVCodecContext *codec;
    AVPacket *packet;
    AVFrame *frame;
    struct SwsContext *scale;
} decoder;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static decoder *decoders[MAX_DECODERS];

static decoder *get(int handle) {
    pthread_mutex_lock(&lock);
    decoder *d = handle > 0 && handle < MAX_DECODERS ? decoders[handle] : NULL;
    pthread_mutex_unlock(&lock);
    return d;
}

/* A decoder handle, 0 when none could be made. */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_open(JNIEnv *env, jobject self,
        jint maxWidth, jint maxHeight) {
    decoder *d = calloc(1, sizeof *d);
    d->codec = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
    d->codec->thread_count = 1;
    d->codec->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->codec, NULL, NULL) < 0) {
        avcodec_free_context(&d->codec);
        free(d);
        return 0;
    }
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_DECODERS; i++) {
        if (!decoders[i]) {
            decoders[i] = d;
            pthread_mutex_unlock(&lock);
            return i;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/*
 * Decodes one H.264 access unit, in[param[0]] for param[1] bytes, into RGB565 pixels at
 * out[param[2]], param[3] bytes at the most; param[4] and param[5] get the picture's width and
 * height. 0 with a picture, 1 when the decoder needs more data, negative on an error.
 */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_decode(JNIEnv *env, jobject self,
        jint handle, jbyteArray in, jbyteArray out, jintArray param) {
    decoder *d = get(handle);
    if (!d)
        return -1;
    jint p[6];
    (*env)->GetIntArrayRegion(env, param, 0, 6, p);
    if (av_new_packet(d->packet, p[1]) < 0)
        return -2;
    (*env)->GetByteArrayRegion(env, in, p[0], p[1], (jbyte *) d->packet->data);
    int r = avcodec_send_packet(d->codec, d->packet);
    av_packet_unref(d->packet);
    if (r < 0)
        return -3;
    r = avcodec_receive_frame(d->codec, d->frame);
    if (r == AVERROR(EAGAIN))
        return 1;
    if (r < 0)
        return -4;
    int w = d->frame->width, h = d->frame->height, size = w * h * 2;
    if (size > p[3]) {
        av_frame_unref(d->frame);
        return -5;
    }
    d->scale = sws_getCachedContext(d->scale, w, h, d->frame->format, w, h, AV_PIX_FMT_RGB565LE,
                                    SWS_BILINEAR, NULL, NULL, NULL);
    uint8_t *rgb = malloc(size);
    uint8_t *planes[1] = { rgb };
    int strides[1] = { w * 2 };
    sws_scale(d->scale, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, h, planes, strides);
    (*env)->SetByteArrayRegion(env, out, p[2], size, (jbyte *) rgb);
    free(rgb);
    av_frame_unref(d->frame);
    p[3] = size;
    p[4] = w;
    p[5] = h;
    (*env)->SetIntArrayRegion(env, param, 0, 6, p);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_H264Decoder_close(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    decoder *d = handle > 0 && handle < MAX_DECODERS ? decoders[handle] : NULL;
    if (d)
        decoders[handle] = NULL;
    pthread_mutex_unlock(&lock);
    if (!d)
        return;
    avcodec_free_context(&d->codec);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    sws_freeContext(d->scale);
    free(d);
}
