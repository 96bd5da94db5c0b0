/*
 * Stand-in for the app's native libraries (libadb-sixo, libbugjaeger): shared helpers (settings,
 * loopback sockets, child processes). The real work is handed to Debian's `adb` and `fastboot`.
 */
#define _GNU_SOURCE
#include "sixo_core.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

const struct sixo_setting_def sixo_settings[] = {
    {SIXO_KEY_FRONT_PORT, "sixo.adb.front.port", "5040"},
    {SIXO_KEY_SERVER_PORT, "sixo.adb.server.port", "5041"},
    {SIXO_KEY_ADB_PATH, "sixo.adb.path", "adb"},
    {SIXO_KEY_FASTBOOT_PATH, "sixo.fastboot.path", "fastboot"},
    {SIXO_KEY_FASTBOOT_TARGET, "sixo.fastboot.target", NULL},
    {SIXO_KEY_SCAN_PORTS, "sixo.scan.ports", NULL},
    {SIXO_KEY_USB_DEVICE, "sixo.usb.device", NULL},
    {NULL, NULL, NULL},
};

static pthread_mutex_t g_set_mu = PTHREAD_MUTEX_INITIALIZER;
static char *g_override[16];

static int setting_index(const char *key) {
    for (int i = 0; sixo_settings[i].key; i++)
        if (!strcmp(sixo_settings[i].key, key)) return i;
    return -1;
}

void sixo_set_override(const char *key, const char *value) {
    int i = setting_index(key);
    if (i < 0) return;
    pthread_mutex_lock(&g_set_mu);
    free(g_override[i]);
    g_override[i] = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&g_set_mu);
}

char *sixo_setting(const char *key) {
    int i = setting_index(key);
    char *r = NULL;
    pthread_mutex_lock(&g_set_mu);
    if (i >= 0 && g_override[i] && *g_override[i]) r = strdup(g_override[i]);
    pthread_mutex_unlock(&g_set_mu);
    if (r) return r;
    const char *e = getenv(key);
    if (e && *e) return strdup(e);
    if (i >= 0 && sixo_settings[i].def) return strdup(sixo_settings[i].def);
    return NULL;
}

int sixo_setting_int(const char *key, int def) {
    char *s = sixo_setting(key);
    int v = def;
    if (s) {
        char *end;
        long l = strtol(s, &end, 10);
        if (end != s && l > 0 && l < 65536) v = (int)l;
        free(s);
    }
    return v;
}

int sixo_usb_port(void) {
    char *s = sixo_setting(SIXO_KEY_USB_DEVICE);
    char *colon = s ? strrchr(s, ':') : NULL;
    long port = colon ? strtol(colon + 1, NULL, 10) : 0;
    free(s);
    return port > 0 && port < 65536 ? (int)port : 0;
}

/* ---------------------------------------------------------------- buffers and logging */

void sixo_buf_add(sixo_buf *b, const void *p, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n + 1) cap *= 2;
        char *d = realloc(b->data, cap);
        if (!d) abort();
        b->data = d;
        b->cap = cap;
    }
    if (n) memcpy(b->data + b->len, p, n);
    b->len += n;
    b->data[b->len] = 0;
}

void sixo_buf_adds(sixo_buf *b, const char *s) { sixo_buf_add(b, s, strlen(s)); }

void sixo_buf_addf(sixo_buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    int n = vasprintf(&s, fmt, ap);
    va_end(ap);
    if (n >= 0) sixo_buf_add(b, s, (size_t)n);
    free(s);
}

void sixo_buf_free(sixo_buf *b) {
    free(b->data);
    b->data = NULL;
    b->len = b->cap = 0;
}

char *sixo_buf_cstr(sixo_buf *b) {
    sixo_buf_add(b, "", 0);
    return b->data;
}

void sixo_log(const char *fmt, ...) {
    static int quiet = -1;
    if (quiet < 0) {
        const char *q = getenv("SIXO_QUIET");
        quiet = q && *q && strcmp(q, "0");
    }
    if (quiet) return;
    va_list ap;
    va_start(ap, fmt);
    char *s = NULL;
    if (vasprintf(&s, fmt, ap) >= 0) {
        fprintf(stderr, "[sixo] %s\n", s);
        fflush(stderr);
    }
    free(s);
    va_end(ap);
}

/* ---------------------------------------------------------------- sockets */

static int connect_addr(const struct sockaddr *sa, socklen_t salen, int timeout_ms) {
    int fd = socket(sa->sa_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0) return -1;
    int r = connect(fd, sa, salen);
    if (r < 0 && errno == EINPROGRESS) {
        struct pollfd p = {fd, POLLOUT, 0};
        r = poll(&p, 1, timeout_ms);
        if (r == 1) {
            int err = 0;
            socklen_t l = sizeof err;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l);
            r = err ? -1 : 0;
        } else {
            r = -1;
        }
    }
    if (r < 0) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd;
}

int sixo_connect_loopback(int port, int timeout_ms) {
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return connect_addr((struct sockaddr *)&a, sizeof a, timeout_ms);
}

int sixo_connect_host(const char *host, int port, int timeout_ms) {
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    char ps[16];
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &res) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *ai = res; ai && fd < 0; ai = ai->ai_next)
        fd = connect_addr(ai->ai_addr, ai->ai_addrlen, timeout_ms);
    freeaddrinfo(res);
    return fd;
}

int sixo_read_full(int fd, void *buf, size_t n) {
    char *p = buf;
    while (n) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0 && errno == ENOTSOCK) r = read(fd, p, n);
        if (r <= 0) return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

int sixo_write_full(int fd, const void *buf, size_t n) {
    const char *p = buf;
    while (n) {
        ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0 && errno == ENOTSOCK) r = write(fd, p, n);
        if (r <= 0) return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

int sixo_send_request(int fd, const char *req) {
    size_t n = strlen(req);
    char hdr[8];
    snprintf(hdr, sizeof hdr, "%04zx", n & 0xffff);
    if (sixo_write_full(fd, hdr, 4)) return -1;
    return sixo_write_full(fd, req, n);
}

int sixo_read_hex4(int fd) {
    char h[5] = {0};
    if (sixo_read_full(fd, h, 4)) return -1;
    char *end;
    long v = strtol(h, &end, 16);
    if (end != h + 4) return -1;
    return (int)v;
}

static char *read_string(int fd) {
    int n = sixo_read_hex4(fd);
    if (n < 0) return NULL;
    char *s = malloc((size_t)n + 1);
    if (sixo_read_full(fd, s, (size_t)n)) {
        free(s);
        return NULL;
    }
    s[n] = 0;
    return s;
}

int sixo_adb_query(int port, const char *req, int with_payload, char **out) {
    *out = NULL;
    int fd = sixo_connect_loopback(port, 2000);
    if (fd < 0) return -1;
    struct timeval tv = {30, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char st[4];
    int rc = -1;
    if (sixo_send_request(fd, req) == 0 && sixo_read_full(fd, st, 4) == 0) {
        if (!memcmp(st, "OKAY", 4)) {
            rc = 0;
            *out = with_payload ? read_string(fd) : strdup("");
            if (!*out) *out = strdup("");
        } else if (!memcmp(st, "FAIL", 4)) {
            rc = 1;
            *out = read_string(fd);
            if (!*out) *out = strdup("unknown failure");
        }
    }
    close(fd);
    return rc;
}

/* ---------------------------------------------------------------- processes */

static char *find_in_path(const char *name) {
    if (strchr(name, '/')) return strdup(name);
    const char *path = getenv("PATH");
    if (!path || !*path) path = "/usr/local/bin:/usr/bin:/bin";
    char *copy = strdup(path), *save = NULL;
    for (char *dir = strtok_r(copy, ":", &save); dir; dir = strtok_r(NULL, ":", &save)) {
        char *cand = NULL;
        if (asprintf(&cand, "%s/%s", dir, name) < 0) continue;
        if (access(cand, X_OK) == 0) {
            free(copy);
            return cand;
        }
        free(cand);
    }
    free(copy);
    /* Debian installs adb and fastboot here too */
    char *cand = NULL;
    if (asprintf(&cand, "/usr/lib/android-sdk/platform-tools/%s", name) >= 0 && access(cand, X_OK) == 0)
        return cand;
    free(cand);
    return strdup(name);
}

static int env_name_matches(const char *entry, const char *name) {
    size_t n = strlen(name);
    return !strncmp(entry, name, n) && entry[n] == '=';
}

static char **build_env(const char *const set[], const char *const unset[]) {
    size_t n = 0, extra = 0;
    while (environ && environ[n]) n++;
    while (set && set[extra]) extra++;
    char **env = calloc(n + extra + 1, sizeof(char *));
    size_t k = 0;
    for (size_t i = 0; i < n; i++) {
        int drop = 0;
        for (size_t j = 0; unset && unset[j] && !drop; j++) drop = env_name_matches(environ[i], unset[j]);
        for (size_t j = 0; set && set[j] && !drop; j++) {
            const char *eq = strchr(set[j], '=');
            if (eq && !strncmp(environ[i], set[j], (size_t)(eq - set[j]) + 1)) drop = 1;
        }
        if (!drop) env[k++] = environ[i];
    }
    for (size_t j = 0; j < extra; j++) env[k++] = (char *)set[j];
    env[k] = NULL;
    return env;
}

pid_t sixo_spawn(char *const argv[], int in_fd, int out_fd, int err_fd,
                 const char *const set[], const char *const unset[]) {
    char *path = find_in_path(argv[0]);
    char **env = build_env(set, unset);
    int devnull = open("/dev/null", O_RDWR | O_CLOEXEC);
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        /* child: async-signal-safe calls only */
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        if (getppid() != parent) _exit(127);
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        struct sigaction dfl;
        memset(&dfl, 0, sizeof dfl);
        dfl.sa_handler = SIG_DFL;
        for (int s = 1; s < NSIG; s++) sigaction(s, &dfl, NULL);
        int fds[3] = {in_fd < 0 ? devnull : in_fd, out_fd < 0 ? devnull : out_fd,
                      err_fd < 0 ? devnull : err_fd};
        /* move the sources out of the way of 0..2 first */
        for (int i = 0; i < 3; i++) {
            if (fds[i] >= 0 && fds[i] < 3) {
                int d = fcntl(fds[i], F_DUPFD_CLOEXEC, 3);
                if (d >= 0) {
                    int old = fds[i];
                    for (int j = 0; j < 3; j++)
                        if (fds[j] == old) fds[j] = d;
                }
            }
        }
        for (int i = 0; i < 3; i++) dup2(fds[i], i);
        execve(path, argv, env);
        _exit(127);
    }
    if (devnull >= 0) close(devnull);
    free(path);
    free(env);
    return pid;
}

int sixo_wait(pid_t pid) {
    int st = 0;
    while (waitpid(pid, &st, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(st)) return WEXITSTATUS(st);
    if (WIFSIGNALED(st)) return 128 + WTERMSIG(st);
    return -1;
}

static size_t utf8_complete(const char *s, size_t n) {
    /* length of the prefix that doesn't end inside a multi-byte sequence */
    size_t i = n, back = 0;
    while (i > 0 && back < 4) {
        unsigned char c = (unsigned char)s[i - 1];
        if ((c & 0xC0) != 0x80) {
            size_t need = c < 0x80 ? 1 : (c & 0xE0) == 0xC0 ? 2 : (c & 0xF0) == 0xE0 ? 3 : (c & 0xF8) == 0xF0 ? 4 : 1;
            return (back + 1 >= need) ? n : i - 1;
        }
        i--;
        back++;
    }
    return n;
}

int sixo_pump(int fd, int mode, sixo_out_cb cb, void *ud) {
    sixo_buf b = {0};
    char tmp[65536];
    int stop = 0, eof = 0;
    while (!eof && !stop) {
        struct pollfd p = {fd, POLLIN, 0};
        int r = poll(&p, 1, (mode == SIXO_CHUNKS && b.len) ? 100 : -1);
        if (r < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (r == 0) { /* quiet for 100 ms: pass on what we have */
            size_t n = utf8_complete(b.data, b.len);
            if (n && cb) stop = cb(ud, b.data, n);
            memmove(b.data, b.data + n, b.len - n);
            b.len -= n;
            continue;
        }
        ssize_t got = read(fd, tmp, sizeof tmp);
        if (got < 0 && errno == EINTR) continue;
        if (got <= 0) {
            eof = 1;
            break;
        }
        sixo_buf_add(&b, tmp, (size_t)got);
        if (mode == SIXO_LINES) {
            char *nl;
            size_t off = 0;
            while (!stop && (nl = memchr(b.data + off, '\n', b.len - off))) {
                size_t l = (size_t)(nl - (b.data + off));
                if (cb) stop = cb(ud, b.data + off, l);
                off += l + 1;
            }
            memmove(b.data, b.data + off, b.len - off);
            b.len -= off;
        } else if (b.len >= 65536) {
            char *nl = memrchr(b.data, '\n', b.len);
            size_t n = nl ? (size_t)(nl - b.data) + 1 : utf8_complete(b.data, b.len);
            if (cb) stop = cb(ud, b.data, n);
            memmove(b.data, b.data + n, b.len - n);
            b.len -= n;
        }
    }
    if (!stop && b.len && cb) stop = cb(ud, b.data, b.len);
    sixo_buf_free(&b);
    return stop;
}

struct sixo_pids {
    pthread_mutex_t mu;
    pid_t *v;
    size_t n, cap;
};

sixo_pids *sixo_pids_new(void) {
    sixo_pids *p = calloc(1, sizeof *p);
    pthread_mutex_init(&p->mu, NULL);
    return p;
}

void sixo_pids_add(sixo_pids *p, pid_t pid) {
    if (!p) return;
    pthread_mutex_lock(&p->mu);
    if (p->n == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 8;
        p->v = realloc(p->v, p->cap * sizeof(pid_t));
    }
    p->v[p->n++] = pid;
    pthread_mutex_unlock(&p->mu);
}

void sixo_pids_remove(sixo_pids *p, pid_t pid) {
    if (!p) return;
    pthread_mutex_lock(&p->mu);
    for (size_t i = 0; i < p->n; i++)
        if (p->v[i] == pid) {
            p->v[i] = p->v[--p->n];
            break;
        }
    pthread_mutex_unlock(&p->mu);
}

void sixo_pids_kill(sixo_pids *p) {
    if (!p) return;
    pthread_mutex_lock(&p->mu);
    for (size_t i = 0; i < p->n; i++) kill(p->v[i], SIGTERM);
    pthread_mutex_unlock(&p->mu);
}

void sixo_pids_free(sixo_pids *p) {
    if (!p) return;
    pthread_mutex_destroy(&p->mu);
    free(p->v);
    free(p);
}
