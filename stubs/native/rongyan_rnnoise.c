/*
 * Stand-in for the native RNNoise library librongyan_rnnoise (no source of it exists): the JNI
 * entry points of cn.telrenix.im.livekit.RNNoiseProcessor. create keeps a small state for a mono
 * stream, destroy frees it, process takes a 480-frame 16-bit direct buffer and leaves the audio
 * as it is (no suppression). Built by scripts/android-prepare.sh into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jint rate;
    jint channels;
} rnnoise_state;

JNIEXPORT jlong JNICALL Java_cn_telrenix_im_livekit_RNNoiseProcessor_create(
        JNIEnv *env, jobject self, jint rate, jint channels) {
    if (rate <= 0 || channels != 1) return 0;
    rnnoise_state *state = malloc(sizeof(rnnoise_state));
    if (state == NULL) return 0;
    state->rate = rate;
    state->channels = channels;
    return (jlong) (intptr_t) state;
}

JNIEXPORT void JNICALL Java_cn_telrenix_im_livekit_RNNoiseProcessor_destroy(
        JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_cn_telrenix_im_livekit_RNNoiseProcessor_process(
        JNIEnv *env, jobject self, jlong handle, jint channel, jint frames, jobject buffer) {
    if (handle == 0 || channel != 0 || frames <= 0) return JNI_FALSE;
    void *samples = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return samples != NULL && capacity >= (jlong) frames * 2 ? JNI_TRUE : JNI_FALSE;
}
