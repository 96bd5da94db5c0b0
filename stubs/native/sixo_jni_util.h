/*
 * Stand-in for the app's native libraries: JNI helpers shared by libadb-sixo and libbugjaeger
 * (strings, listener calls, settings from Java system properties). The work itself goes to
 * Debian's adb and fastboot through sixo_core.
 */
#ifndef SIXO_JNI_UTIL_H
#define SIXO_JNI_UTIL_H

#include <jni.h>
#include <stddef.h>

extern JavaVM *sixo_vm;

char *sixo_jstr(JNIEnv *env, jstring s);                         /* malloc'd UTF-8, NULL for null */
char **sixo_jarr(JNIEnv *env, jobjectArray a, int *n);             /* malloc'd; free with sixo_free_arr */
void sixo_free_arr(char **v, int n);
jstring sixo_new_jstr(JNIEnv *env, const char *s, size_t len);     /* from UTF-8 bytes */
/* listener.onAdbResult(String); returns non-zero when it threw (the exception stays pending) */
int sixo_call_listener(JNIEnv *env, jobject listener, const char *s, size_t len);
/* copies the Java system properties named in sixo_settings[] into the settings overrides */
void sixo_load_properties(JNIEnv *env);
/* env for the current thread, attaching it (as a daemon) if needed; *attached tells whether to detach */
JNIEnv *sixo_env(int *attached);

#endif
