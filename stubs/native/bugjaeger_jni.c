/*
 * Stand-in for the app's native library libbugjaeger: the `external fun`s of Native (init,
 * setFastbootTmpDir) and the fastboot part of adb/AdbServerService. It hands fastboot to Debian's
 * `fastboot`, aimed with `-s` at the target named by the Java property sixo.fastboot.target or the
 * environment variable SIXO_FASTBOOT_TARGET (e.g. tcp:127.0.0.1:<port> of the device stand-in).
 * No USB here: the USB device calls answer for the stand-in named by sixo.usb.device / SIXO_USB_DEVICE,
 * and without that setting, isFastbootDevice answers false.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "sixo_core.h"
#include "sixo_jni_util.h"

#define NATIVE(name) Java_eu_dranovo_hackendebug_Native_##name
#define SERVERSVC(name) Java_eu_dranovo_hackendebug_adb_AdbServerService_##name

JNIEXPORT void JNICALL NATIVE(init)(JNIEnv *env, jclass cls) {
    (void)cls;
    sixo_load_properties(env);
}

JNIEXPORT void JNICALL NATIVE(setFastbootTmpDir)(JNIEnv *env, jclass cls, jstring dir) {
    (void)cls;
    char *d = sixo_jstr(env, dir);
    sixo_fastboot_set_tmpdir(d);
    free(d);
}

JNIEXPORT void JNICALL SERVERSVC(execFastboot)(JNIEnv *env, jclass cls, jstring out, jstring err, jint fd,
                                               jstring devpath, jstring serial, jobjectArray args) {
    (void)cls;
    (void)devpath;
    (void)serial;
    sixo_load_properties(env);
    char *o = sixo_jstr(env, out), *e = sixo_jstr(env, err);
    int n;
    char **argv = sixo_jarr(env, args, &n);
    sixo_exec_fastboot(n, argv, fd >= 0, o, e, NULL, NULL);
    sixo_free_arr(argv, n);
    free(o);
    free(e);
}

struct ctx { JNIEnv *env; jobject listener; };

static int line_cb(void *ud, const char *data, size_t len) {
    struct ctx *c = ud;
    return sixo_call_listener(c->env, c->listener, data, len);
}

JNIEXPORT void JNICALL SERVERSVC(execFastbootWithOutputListener)(JNIEnv *env, jclass cls, jobject listener, jint fd,
                                                                 jstring devpath, jstring serial, jobjectArray args) {
    (void)cls;
    (void)devpath;
    (void)serial;
    sixo_load_properties(env);
    int n;
    char **argv = sixo_jarr(env, args, &n);
    struct ctx c = {env, listener};
    /* the call without a USB device passes -1 */
    sixo_exec_fastboot(n, argv, fd >= 0, NULL, NULL, line_cb, &c);
    sixo_free_arr(argv, n);
}

JNIEXPORT jboolean JNICALL SERVERSVC(isFastbootDevice)(JNIEnv *env, jclass cls, jint fd, jstring name, jstring serial) {
    (void)cls;
    (void)fd;
    (void)name;
    sixo_load_properties(env);
    char *s = sixo_jstr(env, serial);
    int yes = sixo_usb_is_fastboot(s);
    free(s);
    return yes ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SERVERSVC(raiseSignal)(JNIEnv *env, jclass cls) {
    (void)env;
    (void)cls;
    /* the original raised a signal to test its crash handling; nothing to do in the stand-in */
    sixo_log("raiseSignal(): ignored by the stand-in");
}
