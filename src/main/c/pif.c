/*
 * libpif: the native half of ir.renneno.memoji.pif.NativeGifVideo. Decodes a video with FFmpeg and
 * writes each frame into an ARGB_8888 Bitmap through Bitmap.setPixels. A frame holds the picture on
 * top and its mask below; the mask half is written as the picture's colours with the mask's
 * brightness as alpha, so that PifUtils, drawing it over the head, covers the head only where the
 * mask is bright. A handle is an index into a table of decoders, so it fits Java's int on every
 * machine; 0 is none.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define MAX_DECODERS 64

typedef struct {
    AVFormatContext *format;
    AVCodecContext *codec;
    struct SwsContext *sws;
    AVPacket *packet;
    AVFrame *frame;
    int stream;
    jint *pixels;
} Decoder;

static Decoder *decoders[MAX_DECODERS + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void freeDecoder(Decoder *d) {
    if (d->sws) sws_freeContext(d->sws);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    avcodec_free_context(&d->codec);
    avformat_close_input(&d->format);
    free(d->pixels);
    free(d);
}

static Decoder *openDecoder(const char *path) {
    Decoder *d = calloc(1, sizeof(Decoder));
    const AVCodec *codec = NULL;
    if (avformat_open_input(&d->format, path, NULL, NULL) < 0) {
        free(d);
        return NULL;
    }
    if (avformat_find_stream_info(d->format, NULL) < 0
            || (d->stream = av_find_best_stream(d->format, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0
            || !(d->codec = avcodec_alloc_context3(codec))
            || avcodec_parameters_to_context(d->codec, d->format->streams[d->stream]->codecpar) < 0
            || avcodec_open2(d->codec, codec, NULL) < 0
            || d->codec->width <= 0 || d->codec->height <= 0) {
        freeDecoder(d);
        return NULL;
    }
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->pixels = malloc(sizeof(jint) * d->codec->width * d->codec->height);
    return d;
}

/* Decodes the next frame into d->frame; at the end of the file seeks back to the start once. */
static int decodeNext(Decoder *d) {
    int rewound = 0;
    for (;;) {
        int ret = avcodec_receive_frame(d->codec, d->frame);
        if (ret == 0) return 1;
        if (ret == AVERROR_EOF) {
            if (rewound) return 0;
            rewound = 1;
            av_seek_frame(d->format, d->stream, 0, AVSEEK_FLAG_BACKWARD);
            avcodec_flush_buffers(d->codec);
            continue;
        }
        if (ret != AVERROR(EAGAIN)) return 0;
        ret = av_read_frame(d->format, d->packet);
        if (ret < 0) {
            avcodec_send_packet(d->codec, NULL);
            continue;
        }
        if (d->packet->stream_index == d->stream) avcodec_send_packet(d->codec, d->packet);
        av_packet_unref(d->packet);
    }
}

JNIEXPORT jint JNICALL Java_ir_renneno_memoji_pif_NativeGifVideo_createDecoder(JNIEnv *env, jclass clazz, jstring src, jintArray params) {
    const char *path = (*env)->GetStringUTFChars(env, src, NULL);
    Decoder *d = openDecoder(path);
    jint size[2] = {0, 0};
    jint handle = 0;
    (*env)->ReleaseStringUTFChars(env, src, path);
    if (d) {
        pthread_mutex_lock(&lock);
        for (int i = 1; i <= MAX_DECODERS && !handle; i++) {
            if (!decoders[i]) {
                decoders[i] = d;
                handle = i;
            }
        }
        pthread_mutex_unlock(&lock);
        if (handle) {
            size[0] = d->codec->width;
            size[1] = d->codec->height;
        } else {
            freeDecoder(d);
        }
    }
    (*env)->SetIntArrayRegion(env, params, 0, 2, size);
    return handle;
}

JNIEXPORT jint JNICALL Java_ir_renneno_memoji_pif_NativeGifVideo_getVideoFrame(JNIEnv *env, jclass clazz, jint handle, jobject bitmap, jintArray params) {
    Decoder *d = handle > 0 && handle <= MAX_DECODERS ? decoders[handle] : NULL;
    if (!d || !decodeNext(d)) return 0;
    int width = d->codec->width, height = d->codec->height;
    /* BGRA bytes are Android's ARGB ints on a little-endian machine */
    d->sws = sws_getCachedContext(d->sws, width, height, d->frame->format, width, height, AV_PIX_FMT_BGRA,
                                  SWS_POINT, NULL, NULL, NULL);
    uint8_t *dst[4] = {(uint8_t *) d->pixels};
    int stride[4] = {width * 4};
    sws_scale(d->sws, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, height, dst, stride);
    int half = height / 2;
    for (int i = half * width; i < 2 * half * width; i++) {
        uint32_t mask = (uint32_t) d->pixels[i];
        uint32_t luma = (((mask >> 16) & 255) * 77 + ((mask >> 8) & 255) * 150 + (mask & 255) * 29) >> 8;
        d->pixels[i] = (jint) ((luma << 24) | ((uint32_t) d->pixels[i - half * width] & 0xFFFFFF));
    }

    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, d->pixels);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, bitmapClass);

    if ((*env)->GetArrayLength(env, params) > 3) {
        AVRational base = d->format->streams[d->stream]->time_base;
        int64_t pts = d->frame->best_effort_timestamp == AV_NOPTS_VALUE ? 0 : d->frame->best_effort_timestamp;
        jint ms = (jint) av_rescale_q(pts, base, (AVRational) {1, 1000});
        (*env)->SetIntArrayRegion(env, params, 3, 1, &ms);
    }
    return (*env)->ExceptionCheck(env) ? 0 : 1;
}

JNIEXPORT void JNICALL Java_ir_renneno_memoji_pif_NativeGifVideo_destroyDecoder(JNIEnv *env, jclass clazz, jint handle) {
    Decoder *d = NULL;
    if (handle <= 0 || handle > MAX_DECODERS) return;
    pthread_mutex_lock(&lock);
    d = decoders[handle];
    decoders[handle] = NULL;
    pthread_mutex_unlock(&lock);
    if (d) freeDecoder(d);
}
