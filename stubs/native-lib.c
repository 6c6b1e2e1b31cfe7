/*
 * Stand-in for the watch's native-lib: getSALTKey returns the characters of the environment
 * variable DQA_SALT_KEY, or none when it is unset.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jcharArray JNICALL
Java_com_samsung_android_dqagent_util_NativeHelper_getSALTKey(JNIEnv *env, jclass clazz) {
    const char *salt = getenv("DQA_SALT_KEY");
    jsize length = salt == NULL ? 0 : (jsize) strlen(salt);
    jcharArray result = (*env)->NewCharArray(env, length);
    for (jsize i = 0; i < length; i++) {
        jchar c = (unsigned char) salt[i];
        (*env)->SetCharArrayRegion(env, result, i, 1, &c);
    }
    return result;
}
