/*
 * Stand-in for the player's native library (an FFmpeg-based decoder and renderer), which cannot
 * be had here. It implements every native method of kr.co.ixtevio.zoneplayer.core.Zoneplayer on a
 * plain state and decodes and draws nothing:
 * - a source opens when its path is a readable file (else -errno) and reports its streams through
 *   setStreamsInfo: the requested video and audio streams (-1 picks 0 and 1, -2 none) and the
 *   subtitle stream when one is requested;
 * - resume, pause and seek change the playing flag and the position, and throw
 *   NotPlayingException while no source is open; a seek reports the new time through onUpdateTime;
 * - CommandNative keeps the values that commands 100 (rate), 101, 102 and 118 (flags) set
 *   (param 0 reads, 1 writes), keeps what 119, 120 and 300 send, and answers "" to them;
 * - the duration, width and height are 0.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLASS_PREFIX "kr/co/ixtevio/zoneplayer/core/"
#define UNKNOWN_STREAM -1
#define NO_STREAM -2

typedef struct {
    pthread_mutex_t lock;
    int opened;
    int playing;
    jlong position_us;
    char rate[32];
    int hw_codec;
    int sw_fast_mode;
    int open_gl;
    char info[3][128];
} player_t;

static player_t *get_player(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mNativePlayer", "J");
    return (player_t *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

static void copy_string(JNIEnv *env, jstring src, char *dst, size_t size)
{
    dst[0] = '\0';
    if (src == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, src, NULL);
    snprintf(dst, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, src, chars);
}

/* Throws NotPlayingException and returns 1 when no source is open. */
static int check_open(JNIEnv *env, player_t *p)
{
    if (p->opened) return 0;
    jclass cls = (*env)->FindClass(env, CLASS_PREFIX "NotPlayingException");
    (*env)->ThrowNew(env, cls, "no data source");
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_initNative(JNIEnv *env, jobject thiz)
{
    player_t *p = calloc(1, sizeof(player_t));
    if (p == NULL) return -ENOMEM;
    pthread_mutex_init(&p->lock, NULL);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mNativePlayer", "J"), (jlong) (intptr_t) p);
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_deallocNative(JNIEnv *env, jobject thiz)
{
    player_t *p = get_player(env, thiz);
    if (p == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mNativePlayer", "J"), 0);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_setDataSourceNative(JNIEnv *env, jobject thiz,
        jstring path, jobject headers, jint video_stream, jint audio_stream, jint subtitle_stream)
{
    player_t *p = get_player(env, thiz);
    if (path == NULL) return -EINVAL;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, "rb");
    int error = file == NULL ? -errno : 0;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (file == NULL) return error;
    fclose(file);

    int numbers[3], types[3], count = 0;
    if (video_stream != NO_STREAM) {
        numbers[count] = video_stream == UNKNOWN_STREAM ? 0 : video_stream;
        types[count++] = 0;
    }
    if (audio_stream != NO_STREAM) {
        numbers[count] = audio_stream == UNKNOWN_STREAM ? 1 : audio_stream;
        types[count++] = 1;
    }
    if (subtitle_stream >= 0) {
        numbers[count] = subtitle_stream;
        types[count++] = 3;
    }
    jclass info_cls = (*env)->FindClass(env, CLASS_PREFIX "ZoneplayerStreamInfo");
    jmethodID ctor = (*env)->GetMethodID(env, info_cls, "<init>", "(II)V");
    jobjectArray streams = (*env)->NewObjectArray(env, count, info_cls, NULL);
    for (int i = 0; i < count; i++) {
        jobject info = (*env)->NewObject(env, info_cls, ctor, numbers[i], types[i]);
        (*env)->SetObjectArrayElement(env, streams, i, info);
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID set_streams = (*env)->GetMethodID(env, cls, "setStreamsInfo", "([L" CLASS_PREFIX "ZoneplayerStreamInfo;)V");
    (*env)->CallVoidMethod(env, thiz, set_streams, streams);

    pthread_mutex_lock(&p->lock);
    p->opened = 1;
    p->playing = 0;
    p->position_us = 0;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_render(JNIEnv *env, jobject thiz, jobject surface)
{
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_renderFrameStart(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_renderFrameStop(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_seekNative(JNIEnv *env, jobject thiz, jlong time_us)
{
    player_t *p = get_player(env, thiz);
    if (check_open(env, p)) return;
    pthread_mutex_lock(&p->lock);
    p->position_us = time_us < 0 ? 0 : time_us;
    jlong position = p->position_us;
    pthread_mutex_unlock(&p->lock);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID on_update = (*env)->GetMethodID(env, cls, "onUpdateTime", "(JJZ)V");
    (*env)->CallVoidMethod(env, thiz, on_update, position, (jlong) 0, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_resumeNative(JNIEnv *env, jobject thiz)
{
    player_t *p = get_player(env, thiz);
    if (check_open(env, p)) return;
    p->playing = 1;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_pauseNative(JNIEnv *env, jobject thiz)
{
    player_t *p = get_player(env, thiz);
    if (check_open(env, p)) return;
    p->playing = 0;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_stopNative(JNIEnv *env, jobject thiz)
{
    player_t *p = get_player(env, thiz);
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    p->opened = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_isPlayingNative(JNIEnv *env, jobject thiz)
{
    return get_player(env, thiz)->playing;
}

JNIEXPORT jlong JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_getCurrentPositionNative(JNIEnv *env, jobject thiz)
{
    return get_player(env, thiz)->position_us;
}

JNIEXPORT jlong JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_getDurationNative(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_getVideoDurationNative(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_widthNative(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_heightNative(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* Reads (param_no 0) or writes (param_no 1, value) one flag; the answer to a read is "0" or "1". */
static const char *flag_command(int *flag, jlong param_no, jlong value, char *answer)
{
    if (param_no == 1) {
        *flag = value != 0;
        return "";
    }
    sprintf(answer, "%d", *flag);
    return answer;
}

JNIEXPORT jstring JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_CommandNative(JNIEnv *env, jobject thiz,
        jlong command, jlong param_no, jlong param1, jlong param2, jstring str6, jstring str7, jstring str8)
{
    player_t *p = get_player(env, thiz);
    char answer[32] = "";
    const char *result = "";
    pthread_mutex_lock(&p->lock);
    switch (command) {
        case 100:
            if (param_no == 1) {
                copy_string(env, str6, p->rate, sizeof(p->rate));
            } else {
                result = p->rate;
            }
            break;
        case 101:
            result = flag_command(&p->hw_codec, param_no, param1, answer);
            break;
        case 102:
            result = flag_command(&p->sw_fast_mode, param_no, param1, answer);
            break;
        case 118:
            result = flag_command(&p->open_gl, param_no, param1, answer);
            break;
        case 119:
            copy_string(env, str6, p->info[0], sizeof(p->info[0]));
            break;
        case 120:
            copy_string(env, str6, p->info[1], sizeof(p->info[1]));
            break;
        case 300:
            copy_string(env, str7, p->info[2], sizeof(p->info[2]));
            break;
        default:
            break;
    }
    jstring reply = (*env)->NewStringUTF(env, result);
    pthread_mutex_unlock(&p->lock);
    return reply;
}
