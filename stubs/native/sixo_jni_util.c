/*
 * Stand-in for the app's native libraries: JNI helpers shared by libadb-sixo and libbugjaeger.
 * The work itself goes to Debian's adb and fastboot through sixo_core.
 */
#define _GNU_SOURCE
#include "sixo_jni_util.h"
#include "sixo_core.h"

#include <stdlib.h>
#include <string.h>

JavaVM *sixo_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    sixo_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEnv *sixo_env(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if (!sixo_vm) return NULL;
    if ((*sixo_vm)->GetEnv(sixo_vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) return env;
    if ((*sixo_vm)->AttachCurrentThreadAsDaemon(sixo_vm, (void **)&env, NULL) != JNI_OK) return NULL;
    *attached = 1;
    return env;
}

char *sixo_jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

char **sixo_jarr(JNIEnv *env, jobjectArray a, int *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **v = calloc((size_t)*n + 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        v[i] = s ? sixo_jstr(env, s) : strdup("");
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

void sixo_free_arr(char **v, int n) {
    if (!v) return;
    for (int i = 0; i < n; i++) free(v[i]);
    free(v);
}

jstring sixo_new_jstr(JNIEnv *env, const char *s, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)s);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring r = (jstring)(*env)->NewObject(env, cls, ctor, bytes, cs);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

int sixo_call_listener(JNIEnv *env, jobject listener, const char *s, size_t len) {
    if (!listener) return 0;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, "onAdbResult", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!m) return 1;
    jstring js = sixo_new_jstr(env, s, len);
    (*env)->CallVoidMethod(env, listener, m, js);
    (*env)->DeleteLocalRef(env, js);
    return (*env)->ExceptionCheck(env) ? 1 : 0;
}

void sixo_load_properties(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    for (int i = 0; gp && sixo_settings[i].key; i++) {
        jstring name = (*env)->NewStringUTF(env, sixo_settings[i].property);
        jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, name);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            v = NULL;
        }
        char *c = sixo_jstr(env, v);
        sixo_set_override(sixo_settings[i].key, c);
        free(c);
        if (v) (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, name);
    }
    (*env)->DeleteLocalRef(env, sys);
}
