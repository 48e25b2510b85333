/*
 * Stand-in for the native library mp4v2, which is not to be had: the natives of
 * com.melraro.va.Mp4Recorder.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_melraro_va_Mp4Recorder_startup(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_Mp4Recorder_cleanup(JNIEnv *env, jclass cls) {
}
