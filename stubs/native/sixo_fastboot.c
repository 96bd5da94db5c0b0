/*
 * Stand-in for the app's native library libbugjaeger, fastboot part: runs Debian's `fastboot`
 * with `-s <target>`, the target coming from the setting SIXO_FASTBOOT_TARGET / Java property
 * sixo.fastboot.target (e.g. tcp:127.0.0.1:5554, the device stand-in's fastboot port). There is no
 * USB: an attached USB device stands for the stand-in that SIXO_USB_DEVICE / sixo.usb.device names.
 */
#define _GNU_SOURCE
#include "sixo_core.h"

#include <errno.h>
#include <endian.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static char *g_tmpdir;

void sixo_fastboot_set_tmpdir(const char *dir) {
    pthread_mutex_lock(&g_mu);
    free(g_tmpdir);
    g_tmpdir = dir ? strdup(dir) : NULL;
    pthread_mutex_unlock(&g_mu);
}

static void write_file(const char *path, const char *text) {
    if (!path) return;
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return;
    if (write(fd, text, strlen(text)) < 0) { /* nothing more to do */ }
    close(fd);
}

/* reads one fastboot-over-TCP packet (8-byte big-endian length, then the data) into buf, NUL-terminated */
static int read_packet(int fd, char *buf, size_t cap) {
    uint64_t len;
    struct pollfd p = {fd, POLLIN, 0};
    if (poll(&p, 1, 1500) != 1 || sixo_read_full(fd, &len, 8)) return -1;
    len = be64toh(len);
    if (len >= cap || sixo_read_full(fd, buf, len)) return -1;
    buf[len] = 0;
    return 0;
}

int sixo_usb_is_fastboot(const char *serial) {
    int port = sixo_usb_port();
    int fd = port && serial ? sixo_connect_loopback(port, 300) : -1;
    if (fd < 0) return 0;
    static const char cmd[] = "getvar:serialno";
    uint64_t len = htobe64(sizeof cmd - 1);
    char hs[4], reply[256];
    struct pollfd p = {fd, POLLIN, 0};
    int asked = sixo_write_full(fd, "FB01", 4) == 0 && poll(&p, 1, 1500) == 1 && sixo_read_full(fd, hs, 4) == 0 &&
                !memcmp(hs, "FB", 2) && sixo_write_full(fd, &len, 8) == 0 && sixo_write_full(fd, cmd, sizeof cmd - 1) == 0;
    int found = 0;
    while (asked && read_packet(fd, reply, sizeof reply) == 0) {
        if (!strncmp(reply, "INFO", 4) || !strncmp(reply, "TEXT", 4)) continue; /* may come before the answer */
        found = !strncmp(reply, "OKAY", 4) && !strcmp(reply + 4, serial);
        break;
    }
    close(fd);
    sixo_log("USB device %s: %s", serial, found ? "fastboot" : "not fastboot");
    return found;
}

int sixo_exec_fastboot(int argc, char **argv, int usb, const char *stdout_path, const char *stderr_path,
                       sixo_out_cb cb, void *ud) {
    int first = (argc > 0 && !strcmp(argv[0], "fastboot")) ? 1 : 0;
    int has_s = 0;
    for (int i = first; i < argc; i++) has_s |= !strcmp(argv[i], "-s");
    char *target = NULL;
    if (!has_s && usb && sixo_usb_port()) {
        char *dev = sixo_setting(SIXO_KEY_USB_DEVICE);
        if (asprintf(&target, "tcp:%s", dev) < 0) target = NULL;
        free(dev);
    } else if (!has_s) {
        target = sixo_setting(SIXO_KEY_FASTBOOT_TARGET);
    }
    if (!has_s && !target) {
        static const char msg[] = "fastboot: no device: there is no USB here; set SIXO_FASTBOOT_TARGET "
                                  "(or the Java property sixo.fastboot.target) to e.g. tcp:127.0.0.1:<port>";
        if (cb) cb(ud, msg, strlen(msg));
        else {
            write_file(stdout_path, "");
            write_file(stderr_path, msg);
        }
        return 1;
    }
    char *fb = sixo_setting(SIXO_KEY_FASTBOOT_PATH);
    char **av = calloc((size_t)argc + 4, sizeof(char *));
    int k = 0;
    av[k++] = fb;
    if (target) {
        av[k++] = "-s";
        av[k++] = target;
    }
    for (int i = first; i < argc; i++) av[k++] = argv[i];
    av[k] = NULL;

    char *tmp_env = NULL;
    pthread_mutex_lock(&g_mu);
    if (g_tmpdir && asprintf(&tmp_env, "TMPDIR=%s", g_tmpdir) < 0) tmp_env = NULL;
    pthread_mutex_unlock(&g_mu);
    const char *set[] = {tmp_env, NULL};

    int rc;
    if (cb) {
        int pfd[2];
        if (pipe2(pfd, O_CLOEXEC) < 0) {
            rc = -1;
            goto done;
        }
        pid_t pid = sixo_spawn(av, -1, pfd[1], pfd[1], tmp_env ? set : NULL, NULL);
        close(pfd[1]);
        if (pid < 0) {
            close(pfd[0]);
            rc = -1;
            goto done;
        }
        int stopped = sixo_pump(pfd[0], SIXO_LINES, cb, ud);
        close(pfd[0]);
        if (stopped) kill(pid, SIGTERM);
        rc = sixo_wait(pid);
    } else {
        int ofd = stdout_path ? open(stdout_path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600) : -1;
        int efd = stderr_path ? open(stderr_path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600) : -1;
        pid_t pid = sixo_spawn(av, -1, ofd, efd, tmp_env ? set : NULL, NULL);
        if (ofd >= 0) close(ofd);
        if (efd >= 0) close(efd);
        rc = pid < 0 ? -1 : sixo_wait(pid);
    }
done:
    free(tmp_env);
    free(target);
    free(fb);
    free(av);
    return rc;
}
