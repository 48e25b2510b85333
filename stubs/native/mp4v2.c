/*
 * Stand-in for the native library mp4v2, which is not to be had: the natives of
 * com.melraro.va.Mp4Recorder, handed on to libavformat. The file is an MP4 with the H.264 of the
 * video frames and, once video began, the audio frames (IMA ADPCM) encoded as AAC. Frames come
 * with their storage heads: 40 bytes for video (timestamp ms at 4, width at 12, height at 14,
 * little-endian), 12 for audio. The MP4 header waits for the first key frame, which gives the size.
 */
#include <jni.h>
#include "h264.h"
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <pthread.h>
#include <string.h>

#define MAX_RECORDERS 64
#define VIDEO_HEAD 40
#define AUDIO_HEAD 12
#define SAMPLE_RATE 8000

typedef struct recorder {
    AVFormatContext *out;
    AVStream *video, *audio;
    AVCodecContext *adpcm, *aac;
    AVPacket *packet;
    AVFrame *pcm, *chunk;      /* decoded ADPCM; AAC frames being filled */
    int64_t firstMillis, lastMillis, samples;
    int started;
} recorder;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static recorder *recorders[MAX_RECORDERS];

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_startup(JNIEnv *env, jclass cls) {
    av_log_set_level(AV_LOG_ERROR);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_Mp4Recorder_cleanup(JNIEnv *env, jclass cls) {
}

static unsigned get16(const uint8_t *p) {
    return p[0] | p[1] << 8;
}

static unsigned get32(const uint8_t *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

static recorder *acquire(int handle) {
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle < MAX_RECORDERS && recorders[handle])
        return recorders[handle];
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_open(JNIEnv *env, jclass cls, jstring file, jintArray out) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    recorder *r = calloc(1, sizeof *r);
    int status = avformat_alloc_output_context2(&r->out, NULL, "mp4", path);
    if (status >= 0)
        status = avio_open(&r->out->pb, path, AVIO_FLAG_WRITE);
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (status < 0) {
        avformat_free_context(r->out);
        free(r);
        return status;
    }
    r->packet = av_packet_alloc();
    jint handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_RECORDERS && !handle; i++) {
        if (!recorders[i]) {
            recorders[i] = r;
            handle = i;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, out, 0, 1, &handle);
    return handle ? 0 : -1;
}

/* The video and audio streams and the MP4 header, once the first key frame gave the size. */
static int start(recorder *r, int width, int height) {
    r->video = avformat_new_stream(r->out, NULL);
    r->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    r->video->codecpar->codec_id = AV_CODEC_ID_H264;
    r->video->codecpar->width = width;
    r->video->codecpar->height = height;
    r->video->time_base = (AVRational) { 1, 1000 };

    r->adpcm = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_ADPCM_IMA_WAV));
    r->adpcm->sample_rate = SAMPLE_RATE;
    av_channel_layout_default(&r->adpcm->ch_layout, 1);
    r->adpcm->bits_per_coded_sample = 4;
    r->aac = avcodec_alloc_context3(avcodec_find_encoder(AV_CODEC_ID_AAC));
    r->aac->sample_rate = SAMPLE_RATE;
    av_channel_layout_default(&r->aac->ch_layout, 1);
    r->aac->sample_fmt = AV_SAMPLE_FMT_FLTP;
    r->aac->bit_rate = 24000;
    r->aac->time_base = (AVRational) { 1, SAMPLE_RATE };
    r->aac->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(r->adpcm, NULL, NULL) < 0 || avcodec_open2(r->aac, NULL, NULL) < 0)
        return -1;
    r->audio = avformat_new_stream(r->out, NULL);
    avcodec_parameters_from_context(r->audio->codecpar, r->aac);
    r->audio->time_base = r->aac->time_base;
    r->pcm = av_frame_alloc();
    r->chunk = av_frame_alloc();
    r->chunk->format = AV_SAMPLE_FMT_FLTP;
    r->chunk->nb_samples = r->aac->frame_size;
    av_channel_layout_copy(&r->chunk->ch_layout, &r->aac->ch_layout);
    av_frame_get_buffer(r->chunk, 0);
    r->chunk->nb_samples = 0;
    if (avformat_write_header(r->out, NULL) < 0)
        return -2;
    r->started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_pumpVideoFrame(JNIEnv *env, jclass cls,
        jint handle, jbyteArray data, jint offset, jint size) {
    if (size <= VIDEO_HEAD)
        return -1;
    recorder *r = acquire(handle);
    if (!r)
        return -2;
    uint8_t *frame = malloc(size);
    (*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *) frame);
    int64_t millis = get32(frame + 4);
    int status = 0;
    if (!r->started && key_frame(frame + VIDEO_HEAD, size - VIDEO_HEAD)) {
        status = start(r, get16(frame + 12), get16(frame + 14));
        r->firstMillis = r->lastMillis = millis - 1;
    }
    /* before the first key frame, and when time did not move on, there is nothing to write */
    if (status == 0 && r->started && millis > r->lastMillis) {
        r->lastMillis = millis;
        av_new_packet(r->packet, size - VIDEO_HEAD);
        memcpy(r->packet->data, frame + VIDEO_HEAD, size - VIDEO_HEAD);
        r->packet->pts = r->packet->dts = millis - r->firstMillis - 1;
        r->packet->stream_index = r->video->index;
        if (key_frame(r->packet->data, r->packet->size))
            r->packet->flags |= AV_PKT_FLAG_KEY;
        av_packet_rescale_ts(r->packet, (AVRational) { 1, 1000 }, r->video->time_base);
        status = av_write_frame(r->out, r->packet);
        av_packet_unref(r->packet);
    }
    free(frame);
    pthread_mutex_unlock(&lock);
    return status < 0 ? status : 0;
}

/* Encodes a frame of AAC (or, with NULL, what the encoder holds) into the audio stream. */
static int write_audio(recorder *r, AVFrame *frame) {
    int status = avcodec_send_frame(r->aac, frame);
    while (status >= 0) {
        status = avcodec_receive_packet(r->aac, r->packet);
        if (status < 0)
            break;
        r->packet->stream_index = r->audio->index;
        av_packet_rescale_ts(r->packet, r->aac->time_base, r->audio->time_base);
        status = av_write_frame(r->out, r->packet);
        av_packet_unref(r->packet);
    }
    return status == AVERROR(EAGAIN) || status == AVERROR_EOF ? 0 : status;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_pumpAudioFrame(JNIEnv *env, jclass cls,
        jint handle, jbyteArray data, jint offset, jint size) {
    if (size <= AUDIO_HEAD)
        return -1;
    recorder *r = acquire(handle);
    if (!r)
        return -2;
    int status = 0;
    if (r->started) {
        av_new_packet(r->packet, size - AUDIO_HEAD);
        (*env)->GetByteArrayRegion(env, data, offset + AUDIO_HEAD, size - AUDIO_HEAD, (jbyte *) r->packet->data);
        r->adpcm->block_align = r->packet->size;
        status = avcodec_send_packet(r->adpcm, r->packet);
        av_packet_unref(r->packet);
        while (status >= 0 && avcodec_receive_frame(r->adpcm, r->pcm) >= 0) {
            const int16_t *pcm = (const int16_t *) r->pcm->data[0];
            for (int i = 0; i < r->pcm->nb_samples && status >= 0; i++) {
                ((float *) r->chunk->data[0])[r->chunk->nb_samples++] = pcm[i] / 32768.0f;
                if (r->chunk->nb_samples == r->aac->frame_size) {
                    r->chunk->pts = r->samples;
                    r->samples += r->chunk->nb_samples;
                    status = write_audio(r, r->chunk);
                    av_frame_make_writable(r->chunk);
                    r->chunk->nb_samples = 0;
                }
            }
            av_frame_unref(r->pcm);
        }
    }
    pthread_mutex_unlock(&lock);
    return status < 0 ? status : 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_Mp4Recorder_close(JNIEnv *env, jclass cls, jint handle) {
    recorder *r = acquire(handle);
    if (!r)
        return;
    recorders[handle] = NULL;
    pthread_mutex_unlock(&lock);
    if (r->started) {
        write_audio(r, NULL);
        av_write_trailer(r->out);
    }
    avio_closep(&r->out->pb);
    avformat_free_context(r->out);
    avcodec_free_context(&r->adpcm);
    avcodec_free_context(&r->aac);
    av_frame_free(&r->pcm);
    av_frame_free(&r->chunk);
    av_packet_free(&r->packet);
    free(r);
}
