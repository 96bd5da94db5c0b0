/*
 * Stand-in for the app's native library libadb-sixo, client side: adb command lines run Debian's
 * `adb` client against the stand-in's adb server (its internal port), `devices -l` is answered in
 * the app's own form, and `pair` exchanges the code with the device stand-in plainly.
 */
#define _GNU_SOURCE
#include "sixo_core.h"

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static int server_port(void) { return sixo_setting_int(SIXO_KEY_SERVER_PORT, 5041); }

static int server_reachable(int port) {
    int fd = sixo_connect_loopback(port, 1000);
    if (fd < 0) return 0;
    close(fd);
    return 1;
}

/* one line of the server's `host:devices-l`:
 *   "127.0.0.1:5555         device product:x model:y device:z transport_id:1" */
static void convert_line(sixo_buf *out, char *line) {
    char *save = NULL;
    char *serial = strtok_r(line, " \t", &save);
    if (!serial) return;
    char *state = strtok_r(NULL, " \t", &save);
    if (!state) return;
    const char *devpath = "", *product = "", *model = "", *device = "";
    char state_buf[64];
    snprintf(state_buf, sizeof state_buf, "%s", state);
    for (char *t = strtok_r(NULL, " \t", &save); t; t = strtok_r(NULL, " \t", &save)) {
        if (!strncmp(t, "usb:", 4)) devpath = t + 4;
        else if (!strncmp(t, "product:", 8)) product = t + 8;
        else if (!strncmp(t, "model:", 6)) model = t + 6;
        else if (!strncmp(t, "device:", 7)) device = t + 7;
        else if (!strcmp(state_buf, "no") && !strcmp(t, "permissions")) snprintf(state_buf, sizeof state_buf, "no permissions");
    }
    sixo_buf_addf(out, "%s\t@%s\t@%s\t@%s\t@%s\t@%s;\n", serial, state_buf, devpath, product, model, device);
}

int sixo_devices_app_form(char **out) {
    char *raw = NULL;
    int rc = sixo_adb_query(server_port(), "host:devices-l", 1, &raw);
    if (rc != 0) {
        *out = NULL;
        free(raw);
        return -1;
    }
    sixo_buf b = {0};
    sixo_buf_adds(&b, "");
    char *save = NULL;
    for (char *line = strtok_r(raw, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) convert_line(&b, line);
    free(raw);
    *out = sixo_buf_cstr(&b);
    return 0;
}

char *sixo_pair(const char *host, int port, const char *code) {
    char *res = NULL;
    int fd = (host && *host && port > 0) ? sixo_connect_host(host, port, 5000) : -1;
    if (fd < 0) {
        if (asprintf(&res, "Failed: Unable to start pairing client.") < 0) res = NULL;
        return res;
    }
    struct timeval tv = {15, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char hn[256] = "host";
    gethostname(hn, sizeof hn - 1);
    sixo_buf req = {0};
    sixo_buf_addf(&req, "PAIR %s %s\n", code ? code : "", hn);
    char line[512];
    size_t n = 0;
    if (sixo_write_full(fd, req.data, req.len) == 0) {
        while (n < sizeof line - 1) {
            ssize_t r = recv(fd, line + n, 1, 0);
            if (r <= 0 || line[n] == '\n') break;
            n++;
        }
    }
    line[n] = 0;
    sixo_buf_free(&req);
    close(fd);
    if (!strncmp(line, "OK", 2)) {
        const char *guid = line[2] == ' ' ? line + 3 : "";
        if (*guid) {
            if (asprintf(&res, "Successfully paired to %s:%d [guid=%s]", host, port, guid) < 0) res = NULL;
        } else if (asprintf(&res, "Successfully paired to %s:%d", host, port) < 0) res = NULL;
    } else {
        if (asprintf(&res, "Failed: Wrong password or connection was dropped.") < 0) res = NULL;
    }
    return res;
}

static int emit(sixo_out_cb cb, void *ud, const char *s) {
    return cb ? cb(ud, s, strlen(s)) : 0;
}

int sixo_exec_adb(int argc, char **argv, int mode, sixo_out_cb cb, void *ud, sixo_pids *pids) {
    int port = server_port();
    /* skip the global options to find the verb */
    int v = 0;
    while (v < argc) {
        const char *a = argv[v];
        if (!strcmp(a, "-s") || !strcmp(a, "-t") || !strcmp(a, "-H") || !strcmp(a, "-P") || !strcmp(a, "-L")) v += 2;
        else if (!strcmp(a, "-d") || !strcmp(a, "-e") || !strcmp(a, "-a") || !strcmp(a, "adb")) v += 1;
        else break;
    }
    const char *verb = v < argc ? argv[v] : "";

    if (!strcmp(verb, "devices")) {
        int longform = 0;
        for (int i = v + 1; i < argc; i++) longform |= !strcmp(argv[i], "-l");
        if (longform) {
            char *list = NULL;
            if (sixo_devices_app_form(&list) != 0) {
                emit(cb, ud, "error: cannot connect to the adb server\n");
                return 1;
            }
            emit(cb, ud, list);
            free(list);
            return 0;
        }
    }
    if (!strcmp(verb, "pair")) {
        if (v + 1 >= argc) {
            emit(cb, ud, "adb: usage: adb pair <host>[:<port>] [pairing code]\n");
            return 1;
        }
        char *hp = strdup(argv[v + 1]);
        char *colon = strrchr(hp, ':');
        int p = 0;
        if (colon) {
            *colon = 0;
            p = atoi(colon + 1);
        }
        const char *code = v + 2 < argc ? argv[v + 2] : "";
        char *res = sixo_pair(hp, p, code);
        int ok = res && !strncmp(res, "Successfully", 12);
        emit(cb, ud, res ? res : "Failed");
        emit(cb, ud, "\n");
        free(res);
        free(hp);
        return ok ? 0 : 1;
    }
    int needs_server = strcmp(verb, "version") && strcmp(verb, "help") && strcmp(verb, "kill-server") && *verb;
    if (needs_server && !server_reachable(port)) {
        char msg[128];
        snprintf(msg, sizeof msg, "error: the adb server is not running (127.0.0.1:%d)\n", port);
        emit(cb, ud, msg);
        return 1;
    }

    /* adb -P <port> <options without -H/-P> <verb> <args> */
    char *adb = sixo_setting(SIXO_KEY_ADB_PATH);
    char portstr[16];
    snprintf(portstr, sizeof portstr, "%d", port);
    char **av = calloc((size_t)argc + 4, sizeof(char *));
    int k = 0;
    av[k++] = adb;
    av[k++] = "-P";
    av[k++] = portstr;
    for (int i = 0; i < argc; i++) {
        if (i < v && (!strcmp(argv[i], "-H") || !strcmp(argv[i], "-P"))) {
            i++;
            continue;
        }
        if (i < v && !strcmp(argv[i], "adb")) continue;
        av[k++] = (i == v && !strcmp(argv[i], "backup_legacy")) ? "backup" : argv[i];
    }
    av[k] = NULL;

    int pfd[2];
    if (pipe2(pfd, O_CLOEXEC) < 0) {
        free(av);
        free(adb);
        return -1;
    }
    static const char *const unset[] = {"ANDROID_ADB_SERVER_PORT", "ANDROID_ADB_SERVER_ADDRESS", "ADB_SERVER_SOCKET", NULL};
    pid_t pid = sixo_spawn(av, -1, pfd[1], pfd[1], NULL, unset);
    close(pfd[1]);
    free(av);
    free(adb);
    if (pid < 0) {
        close(pfd[0]);
        emit(cb, ud, "error: cannot start adb\n");
        return -1;
    }
    sixo_pids_add(pids, pid);
    int stopped = sixo_pump(pfd[0], mode, cb, ud);
    close(pfd[0]);
    if (stopped) kill(pid, SIGTERM);
    int rc = sixo_wait(pid);
    sixo_pids_remove(pids, pid);
    return rc;
}

/* ---------------------------------------------------------------- scanning */

static int parse_ports(const char *spec, int *ports, int max) {
    int n = 0;
    if (!spec) return 0;
    char *copy = strdup(spec), *save = NULL;
    for (char *t = strtok_r(copy, ", ;", &save); t && n < max; t = strtok_r(NULL, ", ;", &save)) {
        char *dash = strchr(t, '-');
        char *end;
        long a = strtol(t, &end, 10), b = a;
        if (end == t) continue;
        if (dash) {
            b = strtol(dash + 1, &end, 10);
            if (end == dash + 1) continue;
        } else if (*end) continue;
        if (a < 1 || b > 65535 || a > b) continue;
        for (long p = a; p <= b && n < max; p++) ports[n++] = (int)p;
    }
    free(copy);
    return n;
}

/* does an adb daemon answer on 127.0.0.1:port? (CNXN answered by CNXN or AUTH) */
static int probe_adbd(int port) {
    int fd = sixo_connect_loopback(port, 300);
    if (fd < 0) return 0;
    static const char banner[] = "host::features=shell_v2,cmd";
    uint32_t hdr[6];
    hdr[0] = 0x4e584e43; /* CNXN */
    hdr[1] = 0x01000001;
    hdr[2] = 256 * 1024;
    hdr[3] = sizeof banner;
    uint32_t sum = 0;
    for (size_t i = 0; i < sizeof banner; i++) sum += (unsigned char)banner[i];
    hdr[4] = sum;
    hdr[5] = hdr[0] ^ 0xffffffffu;
    int ok = 0;
    if (sixo_write_full(fd, hdr, sizeof hdr) == 0 && sixo_write_full(fd, banner, sizeof banner) == 0) {
        struct pollfd p = {fd, POLLIN, 0};
        uint32_t rh[6];
        if (poll(&p, 1, 1500) == 1 && sixo_read_full(fd, rh, sizeof rh) == 0)
            ok = (rh[0] == 0x4e584e43 || rh[0] == 0x48545541) && rh[5] == (rh[0] ^ 0xffffffffu);
    }
    close(fd);
    return ok;
}

/* has the adb server connect to the adb daemon on 127.0.0.1:port; 1 when connected, addr = its serial */
static int server_connect(int port, char addr[32]) {
    char req[64];
    snprintf(addr, 32, "127.0.0.1:%d", port);
    snprintf(req, sizeof req, "host:connect:%s", addr);
    char *out = NULL;
    int rc = sixo_adb_query(server_port(), req, 1, &out);
    sixo_log("connect %s: %s", addr, out ? out : "(no server)");
    int ok = rc == 0 && out && strstr(out, "connected to");
    free(out);
    return ok;
}

int sixo_usb_is_adb(void) {
    int port = sixo_usb_port();
    return port && probe_adbd(port);
}

void sixo_usb_register_adb(void) {
    char addr[32];
    int port = sixo_usb_port();
    if (port) server_connect(port, addr);
}

int sixo_scan(const char *hint_a, const char *hint_b, sixo_out_cb cb, void *ud) {
    static int ports[8192];
    char *spec = sixo_setting(SIXO_KEY_SCAN_PORTS);
    int n = parse_ports(spec, ports, 8192);
    if (!n) n = parse_ports(hint_a, ports, 8192);
    if (!n) n = parse_ports(hint_b, ports, 8192);
    free(spec);
    int sport = server_port(), fport = sixo_setting_int(SIXO_KEY_FRONT_PORT, 5040);
    int found = 0;
    sixo_log("scanning %d port(s) on 127.0.0.1", n);
    for (int i = 0; i < n; i++) {
        if (ports[i] == sport || ports[i] == fport) continue;
        char addr[32];
        if (!probe_adbd(ports[i]) || !server_connect(ports[i], addr)) continue;
        found++;
        if (cb && cb(ud, addr, strlen(addr))) break;
    }
    return found;
}
