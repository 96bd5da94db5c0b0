/*
 * Stand-in for the app's native library libadb-sixo, server side: runs Debian's adb server
 * (`adb -P <internal port> server nodaemon`, HOME and ADB_VENDOR_KEYS in the app's home dir) behind
 * a small front on 127.0.0.1:<front port, 5040> that checks and strips the `sxtoken:<token>` suffix
 * of every request, answers `host:devices-l` in the app's form and `host:pair:` itself, and passes
 * everything else to the real server. Device arrival/departure comes from `host:track-devices`.
 */
#define _GNU_SOURCE
#include "sixo_core.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static struct {
    pthread_mutex_t mu;
    int active;
    volatile int running;
    volatile int stopping;
    pid_t pid;
    int lfd[2];
    int nl;
    char *token;
    int front_port, server_port;
    sixo_event_cb cb;
    void *ud;
} g = {.mu = PTHREAD_MUTEX_INITIALIZER};

static void event(int kind, const char *text) {
    sixo_log("event %d: %s", kind, text);
    if (g.cb) g.cb(g.ud, kind, text);
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (long)(ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

/* ---------------------------------------------------------------- front, one client */

static void send_fail(int fd, const char *msg) {
    char hdr[16];
    snprintf(hdr, sizeof hdr, "FAIL%04zx", strlen(msg) & 0xffff);
    sixo_write_full(fd, hdr, 8);
    sixo_write_full(fd, msg, strlen(msg));
}

static void send_okay_string(int fd, const char *s) {
    char hdr[16];
    snprintf(hdr, sizeof hdr, "OKAY%04zx", strlen(s) & 0xffff);
    sixo_write_full(fd, hdr, 8);
    sixo_write_full(fd, s, strlen(s));
}

static void pipe_both(int a, int b) {
    struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    int fds[2] = {a, b};
    char buf[65536];
    int open_n = 2;
    while (open_n > 0) {
        int r = poll(p, 2, -1);
        if (r < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (p[i].fd < 0 || !(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t n = recv(fds[i], buf, sizeof buf, 0);
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0) {
                shutdown(fds[1 - i], SHUT_WR);
                p[i].fd = -1;
                open_n--;
                if (n < 0) return;
                continue;
            }
            if (sixo_write_full(fds[1 - i], buf, (size_t)n)) return;
        }
    }
}

static int ends_with(const char *s, const char *suffix) {
    size_t a = strlen(s), b = strlen(suffix);
    return a >= b && !strcmp(s + a - b, suffix);
}

static void handle_pair(int c, const char *req) {
    /* host:pair:<code>:<host>:<port> */
    const char *rest = req + strlen("host:pair:");
    const char *c1 = strchr(rest, ':');
    const char *c2 = strrchr(rest, ':');
    if (!c1 || c1 == c2) {
        send_fail(c, "usage: host:pair:<code>:<host>:<port>");
        return;
    }
    char *code = strndup(rest, (size_t)(c1 - rest));
    char *host = strndup(c1 + 1, (size_t)(c2 - c1 - 1));
    int port = atoi(c2 + 1);
    if (host[0] == '[' && host[strlen(host) - 1] == ']') {
        memmove(host, host + 1, strlen(host));
        host[strlen(host) - 1] = 0;
    }
    char *res = sixo_pair(host, port, code);
    send_okay_string(c, res ? res : "Failed");
    free(res);
    free(code);
    free(host);
}

static void *client_main(void *arg) {
    int c = (int)(intptr_t)arg;
    int up = -1;
    char *req = malloc(65537);
    for (;;) {
        int n = sixo_read_hex4(c);
        if (n < 0 || sixo_read_full(c, req, (size_t)n)) break;
        req[n] = 0;
        char *t = NULL;
        for (char *s = strstr(req, "sxtoken:"); s; s = strstr(s + 1, "sxtoken:")) t = s;
        if (!t || !g.token || strcmp(t + 8, g.token)) {
            sixo_log("front: refused request without the right client token");
            send_fail(c, "invalid client token");
            break;
        }
        *t = 0;
        if (!strcmp(req, "host:devices-l") || (!strncmp(req, "host", 4) && ends_with(req, ":devices-l"))) {
            char *list = NULL;
            if (sixo_devices_app_form(&list) == 0) send_okay_string(c, list);
            else send_fail(c, "cannot connect to the adb server");
            free(list);
            break;
        }
        if (!strncmp(req, "host:pair:", 10)) {
            handle_pair(c, req);
            break;
        }
        if (up < 0) up = sixo_connect_loopback(g.server_port, 2000);
        if (up < 0) {
            send_fail(c, "cannot connect to the adb server");
            break;
        }
        if (sixo_send_request(up, req)) break;
        char st[4];
        if (sixo_read_full(up, st, 4)) break;
        if (!memcmp(st, "OKAY", 4)) {
            if (sixo_write_full(c, "OKAY", 4)) break;
            if (!strncmp(req, "host:tport:", 11)) {
                char id[8];
                if (sixo_read_full(up, id, 8) || sixo_write_full(c, id, 8)) break;
                continue;
            }
            if (!strncmp(req, "host:transport", 14)) continue;
            pipe_both(c, up);
            break;
        }
        if (!memcmp(st, "FAIL", 4)) {
            int m = sixo_read_hex4(up);
            if (m < 0) break;
            char *msg = malloc((size_t)m + 1);
            if (sixo_read_full(up, msg, (size_t)m) == 0) {
                msg[m] = 0;
                send_fail(c, msg);
            }
            free(msg);
        }
        break;
    }
    free(req);
    if (up >= 0) close(up);
    close(c);
    return NULL;
}

static void *accept_main(void *arg) {
    (void)arg;
    while (g.running && !g.stopping) {
        struct pollfd p[2];
        for (int i = 0; i < g.nl; i++) p[i] = (struct pollfd){g.lfd[i], POLLIN, 0};
        int r = poll(p, (nfds_t)g.nl, 200);
        if (r <= 0) continue;
        for (int i = 0; i < g.nl; i++) {
            if (!(p[i].revents & POLLIN)) continue;
            int c = accept4(g.lfd[i], NULL, NULL, SOCK_CLOEXEC);
            if (c < 0) continue;
            pthread_t t;
            pthread_attr_t at;
            pthread_attr_init(&at);
            pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
            if (pthread_create(&t, &at, client_main, (void *)(intptr_t)c)) close(c);
            pthread_attr_destroy(&at);
        }
    }
    return NULL;
}

static int listen_on(uint32_t addr, int port) {
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)port);
    a.sin_addr.s_addr = addr;
    if (bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 64) < 0) {
        int e = errno;
        close(fd);
        errno = e;
        return -1;
    }
    return fd;
}

/* 127.0.0.1, plus the loopback address this host's name resolves to when that differs (Debian's
 * 127.0.1.1): the app connects to InetAddress.getLocalHost(). Never a non-loopback address. */
static int bind_front(void) {
    g.nl = 0;
    int fd = listen_on(htonl(INADDR_LOOPBACK), g.front_port);
    if (fd < 0) return -1;
    g.lfd[g.nl++] = fd;
    char hn[256] = {0};
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    if (gethostname(hn, sizeof hn - 1) == 0 && getaddrinfo(hn, NULL, &hints, &res) == 0) {
        for (struct addrinfo *ai = res; ai; ai = ai->ai_next) {
            uint32_t a = ((struct sockaddr_in *)ai->ai_addr)->sin_addr.s_addr;
            if ((ntohl(a) >> 24) == 127 && a != htonl(INADDR_LOOPBACK)) {
                int f2 = listen_on(a, g.front_port);
                if (f2 >= 0) g.lfd[g.nl++] = f2;
                break;
            }
        }
        freeaddrinfo(res);
    }
    return 0;
}

/* ---------------------------------------------------------------- device tracking */

typedef struct { char serial[256]; char state[64]; } devstate;

static int parse_track(char *text, devstate *out, int max) {
    int n = 0;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line && n < max; line = strtok_r(NULL, "\n", &save)) {
        char *tab = strchr(line, '\t');
        if (!tab) continue;
        *tab = 0;
        snprintf(out[n].serial, sizeof out[n].serial, "%s", line);
        snprintf(out[n].state, sizeof out[n].state, "%s", tab + 1);
        n++;
    }
    return n;
}

static const char *state_of(devstate *v, int n, const char *serial) {
    for (int i = 0; i < n; i++)
        if (!strcmp(v[i].serial, serial)) return v[i].state;
    return NULL;
}

static void *tracker_main(void *arg) {
    (void)arg;
    static devstate prev[128], cur[128];
    int nprev = 0;
    while (g.running && !g.stopping) {
        int fd = sixo_connect_loopback(g.server_port, 1000);
        char st[4];
        if (fd < 0 || sixo_send_request(fd, "host:track-devices") || sixo_read_full(fd, st, 4) || memcmp(st, "OKAY", 4)) {
            if (fd >= 0) close(fd);
            sleep_ms(300);
            continue;
        }
        while (g.running && !g.stopping) {
            struct pollfd p = {fd, POLLIN, 0};
            int r = poll(&p, 1, 200);
            if (r == 0) continue;
            if (r < 0) break;
            int n = sixo_read_hex4(fd);
            if (n < 0) break;
            char *text = malloc((size_t)n + 1);
            if (sixo_read_full(fd, text, (size_t)n)) {
                free(text);
                break;
            }
            text[n] = 0;
            int ncur = parse_track(text, cur, 128);
            free(text);
            for (int i = 0; i < ncur; i++) {
                const char *was = state_of(prev, nprev, cur[i].serial);
                if (!strcmp(cur[i].state, "device") && (!was || strcmp(was, "device")))
                    event(SIXO_EV_CONNECTED, cur[i].serial);
            }
            for (int i = 0; i < nprev; i++) {
                const char *now = state_of(cur, ncur, prev[i].serial);
                if (!strcmp(prev[i].state, "device") && (!now || strcmp(now, "device")))
                    event(SIXO_EV_DISCONNECTED, prev[i].serial);
            }
            memcpy(prev, cur, sizeof(devstate) * (size_t)ncur);
            nprev = ncur;
        }
        close(fd);
    }
    return NULL;
}

/* ---------------------------------------------------------------- the server */

static int mkdirs(const char *path) {
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0700);
            *s = '/';
        }
    }
    int r = mkdir(p, 0700);
    free(p);
    return (r == 0 || errno == EEXIST) ? 0 : -1;
}

int sixo_server_running(void) {
    if (g.running) return 1;
    /* a front that another process of the app runs counts too */
    int fd = sixo_connect_loopback(sixo_setting_int(SIXO_KEY_FRONT_PORT, 5040), 300);
    if (fd < 0) return 0;
    close(fd);
    return 1;
}

void sixo_server_stop(void) {
    g.stopping = 1;
    if (g.pid > 0) kill(g.pid, SIGTERM);
}

int sixo_server_run(const char *home_dir, const char *token, sixo_event_cb cb, void *ud) {
    pthread_mutex_lock(&g.mu);
    if (g.active) {
        pthread_mutex_unlock(&g.mu);
        sixo_log("adbStart: the server is already running");
        return 0;
    }
    g.active = 1;
    g.stopping = 0;
    g.running = 0;
    g.pid = -1;
    free(g.token);
    g.token = strdup(token ? token : "");
    g.cb = cb;
    g.ud = ud;
    g.front_port = sixo_setting_int(SIXO_KEY_FRONT_PORT, 5040);
    g.server_port = sixo_setting_int(SIXO_KEY_SERVER_PORT, 5041);
    pthread_mutex_unlock(&g.mu);

    int ok = 0;
    char msg[512];
    char *home = strdup(home_dir && *home_dir ? home_dir : "/tmp");
    char *android_dir = NULL, *logpath = NULL;
    if (asprintf(&android_dir, "%s/.android", home) < 0 || asprintf(&logpath, "%s/adb-server.log", home) < 0) abort();
    mkdirs(android_dir);

    /* a server left over on the internal port (from an earlier run) is told to quit */
    char *o = NULL;
    if (sixo_adb_query(g.server_port, "host:version", 1, &o) == 0) {
        free(o);
        o = NULL;
        sixo_log("stopping a leftover adb server on 127.0.0.1:%d", g.server_port);
        sixo_adb_query(g.server_port, "host:kill", 0, &o);
        for (int i = 0; i < 30; i++) {
            int fd = sixo_connect_loopback(g.server_port, 200);
            if (fd < 0) break;
            close(fd);
            sleep_ms(100);
        }
    }
    free(o);

    if (bind_front() < 0) {
        snprintf(msg, sizeof msg, "cannot listen on 127.0.0.1:%d: %s", g.front_port, strerror(errno));
        event(SIXO_EV_FATAL, msg);
        goto out;
    }

    char *adb = sixo_setting(SIXO_KEY_ADB_PATH);
    char portstr[16];
    snprintf(portstr, sizeof portstr, "%d", g.server_port);
    char *argv[] = {adb, "-P", portstr, "server", "nodaemon", NULL};
    char *e_home = NULL, *e_keys = NULL;
    if (asprintf(&e_home, "HOME=%s", home) < 0 || asprintf(&e_keys, "ADB_VENDOR_KEYS=%s/adbkey", android_dir) < 0) abort();
    const char *set[] = {e_home, e_keys, "ADB_MDNS=0", "ADB_EMU=0", "ADB_USB=0", NULL};
    const char *unset[] = {"ANDROID_ADB_SERVER_PORT", "ANDROID_ADB_SERVER_ADDRESS", "ADB_SERVER_SOCKET",
                           "ANDROID_SDK_HOME", "ANDROID_USER_HOME", NULL};
    int logfd = open(logpath, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0600);
    pid_t pid = sixo_spawn(argv, -1, logfd, logfd, set, unset);
    if (logfd >= 0) close(logfd);
    free(e_home);
    free(e_keys);
    free(adb);
    if (pid < 0) {
        snprintf(msg, sizeof msg, "cannot start adb: %s", strerror(errno));
        event(SIXO_EV_FATAL, msg);
        goto close_front;
    }
    g.pid = pid;
    sixo_log("adb server pid %d on 127.0.0.1:%d, front on 127.0.0.1:%d, home %s", (int)pid, g.server_port,
             g.front_port, home);

    int status = 0, exited = 0, ready = 0;
    for (int i = 0; i < 300 && !ready && !exited && !g.stopping; i++) {
        if (waitpid(pid, &status, WNOHANG) == pid) {
            exited = 1;
            break;
        }
        o = NULL;
        if (sixo_adb_query(g.server_port, "host:version", 1, &o) == 0) ready = 1;
        free(o);
        if (!ready) sleep_ms(50);
    }
    if (!ready && !exited) {
        kill(pid, SIGTERM);
        waitpid(pid, &status, 0);
        exited = 1;
        if (!g.stopping) {
            snprintf(msg, sizeof msg, "adb server did not come up on 127.0.0.1:%d (log: %s)", g.server_port, logpath);
            event(SIXO_EV_FATAL, msg);
        }
        goto close_front;
    }
    if (exited) {
        snprintf(msg, sizeof msg, "adb server exited at start (status %d, log: %s)",
                 WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status), logpath);
        event(SIXO_EV_FATAL, msg);
        goto close_front;
    }

    g.running = 1;
    pthread_t acc, trk;
    pthread_create(&acc, NULL, accept_main, NULL);
    pthread_create(&trk, NULL, tracker_main, NULL);

    int killed = 0;
    for (;;) {
        pid_t r = waitpid(pid, &status, WNOHANG);
        if (r == pid || (r < 0 && errno == ECHILD)) break;
        if (g.stopping && !killed) {
            kill(pid, SIGTERM);
            killed = 1;
        }
        sleep_ms(100);
    }
    g.running = 0;
    pthread_join(acc, NULL);
    pthread_join(trk, NULL);
    if (g.stopping) {
        ok = 1;
    } else {
        snprintf(msg, sizeof msg, "adb server exited unexpectedly (status %d, log: %s)",
                 WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status), logpath);
        event(SIXO_EV_FATAL, msg);
    }

close_front:
    for (int i = 0; i < g.nl; i++) close(g.lfd[i]);
    g.nl = 0;
out:
    free(home);
    free(android_dir);
    free(logpath);
    pthread_mutex_lock(&g.mu);
    g.running = 0;
    g.pid = -1;
    g.active = 0;
    pthread_mutex_unlock(&g.mu);
    return ok;
}
