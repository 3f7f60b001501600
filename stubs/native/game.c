/*
 * Stand-in for the game's native side (the Cocos2d-x game library, libgame.so).
 * It serves AppActivity's five native methods. Orientation and debug answers come from the
 * environment: GAME_LANDSCAPE (1 landscape, 0 portrait) and GAME_DEBUG (1 debug game, 0 not).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char launch_params[1024];

static jboolean env_flag(const char *name, int fallback) {
    const char *v = getenv(name);
    if (v == NULL || *v == '\0') return fallback ? JNI_TRUE : JNI_FALSE;
    return strcmp(v, "0") != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_uc108_mobile_runtime_AppActivity_nativeIsLandScape(JNIEnv *env, jclass clazz) {
    return env_flag("GAME_LANDSCAPE", 1);
}

JNIEXPORT jboolean JNICALL
Java_com_uc108_mobile_runtime_AppActivity_nativeIsDebug(JNIEnv *env, jclass clazz) {
    return env_flag("GAME_DEBUG", 0);
}

JNIEXPORT void JNICALL
Java_com_uc108_mobile_runtime_AppActivity_initLaunchParams(JNIEnv *env, jobject thiz, jstring params) {
    const char *s = (*env)->GetStringUTFChars(env, params, NULL);
    snprintf(launch_params, sizeof(launch_params), "%s", s);
    (*env)->ReleaseStringUTFChars(env, params, s);
    fprintf(stderr, "[game] launch params: %s\n", launch_params);
}

JNIEXPORT void JNICALL
Java_com_uc108_mobile_runtime_AppActivity_nativeReleaseAppDelegate(JNIEnv *env, jclass clazz) {
    fprintf(stderr, "[game] app delegate released\n");
}

JNIEXPORT void JNICALL
Java_com_uc108_mobile_runtime_AppActivity_nativeRuntimeEnd(JNIEnv *env, jclass clazz) {
    fprintf(stderr, "[game] runtime end\n");
}
