/*
 * Stand-in for the app's native library libadb-sixo: the `external fun`s of adb/AdbClient and the
 * adb part of adb/AdbServerService. It hands the work to Debian's adb: adbStart runs Debian's adb
 * server behind a token-checking front on 127.0.0.1:5040 (sixo_server.c), execAdbCommand* run
 * Debian's adb client against it (sixo_client.c). No USB here: the USB-fd calls answer for the
 * stand-in that sixo.usb.device names, and without it "not an adb device". Settings (ports, paths,
 * scan range) come from Java system properties or environment variables pointing at this machine,
 * see README.md.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "sixo_core.h"
#include "sixo_jni_util.h"

#define ADBCLIENT(name) Java_eu_dranovo_hackendebug_adb_AdbClient_##name
#define SERVERSVC(name) Java_eu_dranovo_hackendebug_adb_AdbServerService_##name

/* ---------------------------------------------------------------- AdbClient */

typedef struct {
    pthread_mutex_t mu;
    int busy;      /* calls in progress */
    int destroyed;
    sixo_pids *pids;
} client_t;

static pthread_mutex_t g_token_mu = PTHREAD_MUTEX_INITIALIZER;
static char *g_client_token;

static client_t *client_enter(jlong ptr) {
    client_t *c = (client_t *)(intptr_t)ptr;
    if (!c) return NULL;
    pthread_mutex_lock(&c->mu);
    if (c->destroyed) {
        pthread_mutex_unlock(&c->mu);
        return NULL;
    }
    c->busy++;
    pthread_mutex_unlock(&c->mu);
    return c;
}

static void client_free(client_t *c) {
    sixo_pids_free(c->pids);
    pthread_mutex_destroy(&c->mu);
    free(c);
}

static void client_leave(client_t *c) {
    pthread_mutex_lock(&c->mu);
    int last = --c->busy == 0 && c->destroyed;
    pthread_mutex_unlock(&c->mu);
    if (last) client_free(c);
}

JNIEXPORT void JNICALL ADBCLIENT(setClientToken)(JNIEnv *env, jobject thiz, jstring token) {
    (void)thiz;
    char *t = sixo_jstr(env, token);
    pthread_mutex_lock(&g_token_mu);
    free(g_client_token);
    g_client_token = t;
    pthread_mutex_unlock(&g_token_mu);
}

JNIEXPORT jlong JNICALL ADBCLIENT(createAdbClient)(JNIEnv *env, jobject thiz) {
    (void)thiz;
    sixo_load_properties(env);
    client_t *c = calloc(1, sizeof *c);
    if (!c) return 0;
    pthread_mutex_init(&c->mu, NULL);
    c->pids = sixo_pids_new();
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL ADBCLIENT(destroyAdbClient)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env;
    (void)thiz;
    client_t *c = (client_t *)(intptr_t)ptr;
    if (!c) return;
    pthread_mutex_lock(&c->mu);
    int already = c->destroyed;
    c->destroyed = 1;
    int idle = c->busy == 0;
    pthread_mutex_unlock(&c->mu);
    if (already) return;
    sixo_pids_kill(c->pids);
    if (idle) client_free(c);
}

JNIEXPORT void JNICALL ADBCLIENT(cancelCommands)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env;
    (void)thiz;
    client_t *c = client_enter(ptr);
    if (!c) return;
    sixo_pids_kill(c->pids);
    client_leave(c);
}

JNIEXPORT jstring JNICALL ADBCLIENT(getDevicesStr)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)thiz;
    (void)ptr;
    sixo_load_properties(env);
    char *list = NULL;
    if (sixo_devices_app_form(&list) != 0) return (*env)->NewStringUTF(env, "");
    jstring r = sixo_new_jstr(env, list, strlen(list));
    free(list);
    return r;
}

JNIEXPORT jstring JNICALL ADBCLIENT(pair)(JNIEnv *env, jobject thiz, jstring pass, jstring host, jint port) {
    (void)thiz;
    char *p = sixo_jstr(env, pass), *h = sixo_jstr(env, host);
    char *res = sixo_pair(h, (int)port, p ? p : "");
    jstring r = res ? sixo_new_jstr(env, res, strlen(res)) : NULL;
    free(res);
    free(p);
    free(h);
    return r;
}

struct collect { sixo_buf b; };

static int collect_cb(void *ud, const char *data, size_t len) {
    sixo_buf_add(&((struct collect *)ud)->b, data, len);
    return 0;
}

JNIEXPORT jstring JNICALL ADBCLIENT(execAdbCommand2)(JNIEnv *env, jobject thiz, jlong ptr, jobjectArray args) {
    (void)thiz;
    client_t *c = client_enter(ptr);
    if (!c) return NULL;
    sixo_load_properties(env);
    int n;
    char **argv = sixo_jarr(env, args, &n);
    struct collect col = {{0}};
    sixo_buf_adds(&col.b, "");
    sixo_exec_adb(n, argv, SIXO_CHUNKS, collect_cb, &col, c->pids);
    sixo_free_arr(argv, n);
    client_leave(c);
    jstring r = sixo_new_jstr(env, col.b.data, col.b.len);
    sixo_buf_free(&col.b);
    return r;
}

struct stream_ctx { JNIEnv *env; jobject listener; };

static int stream_cb(void *ud, const char *data, size_t len) {
    struct stream_ctx *s = ud;
    return sixo_call_listener(s->env, s->listener, data, len);
}

JNIEXPORT jint JNICALL ADBCLIENT(execAdbCommand)(JNIEnv *env, jobject thiz, jlong ptr, jobject listener,
                                                 jobjectArray args) {
    (void)thiz;
    client_t *c = client_enter(ptr);
    if (!c) return -1;
    sixo_load_properties(env);
    int n;
    char **argv = sixo_jarr(env, args, &n);
    struct stream_ctx s = {env, listener};
    int rc = sixo_exec_adb(n, argv, SIXO_CHUNKS, stream_cb, &s, c->pids);
    sixo_free_arr(argv, n);
    client_leave(c);
    return rc;
}

/* Puts the given descriptor on this process's stdin (the original used it to feed a shell). */
JNIEXPORT void JNICALL ADBCLIENT(dupIn)(JNIEnv *env, jclass cls, jint fd) {
    (void)env;
    (void)cls;
    if (fd >= 0) dup2(fd, 0);
}

/* ---------------------------------------------------------------- screen recording */

static pthread_mutex_t g_rec_mu = PTHREAD_MUTEX_INITIALIZER;
static pid_t g_rec_pid;
static int g_rec_stopped;

static char *device_string(JNIEnv *env, jobject device, const char *getter) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, device), getter, "()Ljava/lang/String;");
    jstring s = m ? (jstring)(*env)->CallObjectMethod(env, device, m) : NULL;
    char *r = sixo_jstr(env, s);
    if (r && !*r) {
        free(r);
        r = NULL;
    }
    return r;
}

/* The device's `screenrecord --output-format=h264 [--size WxH] [--bit-rate B] -` through Debian's
 * `adb exec-out`, its stdout on fd. Blocks until it ends or stopScreenrecord(); when it ends otherwise
 * with an error, a RuntimeException carries adb's message (the caller shows it). */
JNIEXPORT void JNICALL ADBCLIENT(startScreenrecord)(JNIEnv *env, jclass cls, jobject device, jint fd, jint width,
                                                    jint height, jint bitrate) {
    (void)cls;
    sixo_load_properties(env);
    int port = sixo_setting_int(SIXO_KEY_SERVER_PORT, 5041);
    char *serial = device ? device_string(env, device, "getSerial") : NULL;
    if (!serial && device) serial = device_string(env, device, "getDevpath");
    char *adb = sixo_setting(SIXO_KEY_ADB_PATH);
    char portstr[16], size[32], rate[16];
    char *av[16];
    int k = 0;
    snprintf(portstr, sizeof portstr, "%d", port);
    av[k++] = adb;
    av[k++] = "-P";
    av[k++] = portstr;
    if (serial) av[k++] = "-s", av[k++] = serial;
    av[k++] = "exec-out";
    av[k++] = "screenrecord";
    av[k++] = "--output-format=h264";
    if (width > 0 && height > 0) snprintf(size, sizeof size, "%dx%d", (int)width, (int)height), av[k++] = "--size", av[k++] = size;
    if (bitrate > 0) snprintf(rate, sizeof rate, "%d", (int)bitrate), av[k++] = "--bit-rate", av[k++] = rate;
    av[k++] = "-";
    av[k] = NULL;
    sixo_buf msg = {0};
    sixo_buf_adds(&msg, "");
    int err[2] = {-1, -1}, rc = -1, stopped = 0;
    int server = sixo_connect_loopback(port, 1000);
    if (server < 0) sixo_buf_addf(&msg, "error: the adb server is not running (127.0.0.1:%d)", port);
    else if (close(server), pipe2(err, O_CLOEXEC) == 0) {
        static const char *const unset[] = {"ANDROID_ADB_SERVER_PORT", "ANDROID_ADB_SERVER_ADDRESS", "ADB_SERVER_SOCKET", NULL};
        pid_t pid = sixo_spawn(av, -1, fd, err[1], NULL, unset);
        close(err[1]);
        pthread_mutex_lock(&g_rec_mu);
        g_rec_pid = pid > 0 ? pid : 0;
        g_rec_stopped = 0;
        pthread_mutex_unlock(&g_rec_mu);
        char buf[512];
        ssize_t n;
        while ((n = read(err[0], buf, sizeof buf)) > 0 || (n < 0 && errno == EINTR))
            if (n > 0) sixo_buf_add(&msg, buf, (size_t)n);
        close(err[0]);
        rc = pid > 0 ? sixo_wait(pid) : -1;
        pthread_mutex_lock(&g_rec_mu);
        stopped = g_rec_stopped;
        if (g_rec_pid == pid) g_rec_pid = 0;
        pthread_mutex_unlock(&g_rec_mu);
    }
    if (rc != 0 && !stopped) {
        if (!msg.len) sixo_buf_addf(&msg, "adb exited with %d", rc);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), sixo_buf_cstr(&msg));
    }
    sixo_buf_free(&msg);
    free(serial);
    free(adb);
}

JNIEXPORT void JNICALL ADBCLIENT(stopScreenrecord)(JNIEnv *env, jclass cls) {
    (void)env;
    (void)cls;
    pthread_mutex_lock(&g_rec_mu);
    if (g_rec_pid > 0) {
        g_rec_stopped = 1;
        kill(g_rec_pid, SIGTERM);
    }
    pthread_mutex_unlock(&g_rec_mu);
}

/* ---------------------------------------------------------------- AdbServerService */

static pthread_mutex_t g_lmu = PTHREAD_MUTEX_INITIALIZER;
static jobject g_on_connected, g_on_disconnected, g_on_fatal;

static void set_listener(JNIEnv *env, jobject *slot, jobject l) {
    pthread_mutex_lock(&g_lmu);
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = l ? (*env)->NewGlobalRef(env, l) : NULL;
    pthread_mutex_unlock(&g_lmu);
}

static void server_event(void *ud, int kind, const char *text) {
    (void)ud;
    int attached;
    JNIEnv *env = sixo_env(&attached);
    if (!env) return;
    pthread_mutex_lock(&g_lmu);
    jobject slot = kind == SIXO_EV_CONNECTED ? g_on_connected : kind == SIXO_EV_DISCONNECTED ? g_on_disconnected : g_on_fatal;
    jobject l = slot ? (*env)->NewLocalRef(env, slot) : NULL;
    pthread_mutex_unlock(&g_lmu);
    if (l) {
        if (sixo_call_listener(env, l, text, strlen(text))) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, l);
    }
    if (attached) (*sixo_vm)->DetachCurrentThread(sixo_vm);
}

JNIEXPORT jboolean JNICALL SERVERSVC(adbStart)(JNIEnv *env, jobject thiz, jstring home, jstring token) {
    (void)thiz;
    sixo_load_properties(env);
    char *h = sixo_jstr(env, home), *t = sixo_jstr(env, token);
    int ok = sixo_server_run(h, t, server_event, NULL);
    free(h);
    free(t);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SERVERSVC(adbStop)(JNIEnv *env, jobject thiz) {
    (void)env;
    (void)thiz;
    sixo_server_stop();
}

JNIEXPORT void JNICALL SERVERSVC(initPath)(JNIEnv *env, jobject thiz, jstring s) {
    (void)env;
    (void)thiz;
    (void)s; /* the original set up a path for its embedded server; Debian's adb needs none */
}

/* No USB here: the USB device stands for the stand-in that sixo.usb.device names, asked over TCP. */
JNIEXPORT jboolean JNICALL SERVERSVC(isAdbDevice)(JNIEnv *env, jobject thiz, jint fd) {
    (void)thiz;
    (void)fd;
    sixo_load_properties(env);
    return sixo_usb_is_adb() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SERVERSVC(registerAdbDevice)(JNIEnv *env, jobject thiz, jint fd) {
    (void)thiz;
    (void)fd;
    sixo_load_properties(env);
    sixo_usb_register_adb();
}

JNIEXPORT jboolean JNICALL SERVERSVC(isAdbServerRunning)(JNIEnv *env, jclass cls) {
    (void)cls;
    sixo_load_properties(env);
    return sixo_server_running() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SERVERSVC(setOnConnectedListener)(JNIEnv *env, jclass cls, jobject l) {
    (void)cls;
    set_listener(env, &g_on_connected, l);
}

JNIEXPORT void JNICALL SERVERSVC(setOnDisconnectedListener)(JNIEnv *env, jclass cls, jobject l) {
    (void)cls;
    set_listener(env, &g_on_disconnected, l);
}

JNIEXPORT void JNICALL SERVERSVC(setOnFatalErrorListener)(JNIEnv *env, jclass cls, jobject l) {
    (void)cls;
    set_listener(env, &g_on_fatal, l);
}

struct scan_ctx { JNIEnv *env; jobject listener; };

static int scan_cb(void *ud, const char *addr, size_t len) {
    struct scan_ctx *s = ud;
    return sixo_call_listener(s->env, s->listener, addr, len);
}

JNIEXPORT void JNICALL SERVERSVC(startScanning)(JNIEnv *env, jclass cls, jstring scanToken, jstring servicePort,
                                                jobject listener) {
    (void)cls;
    sixo_load_properties(env);
    /* ScannerService passes (port, token); either argument may hold the port */
    char *a = sixo_jstr(env, scanToken), *b = sixo_jstr(env, servicePort);
    struct scan_ctx s = {env, listener};
    sixo_scan(b, a, scan_cb, &s);
    free(a);
    free(b);
}
