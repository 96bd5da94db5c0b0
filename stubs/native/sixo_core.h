/*
 * Stand-in for the app's native libraries (libadb-sixo, libbugjaeger): the JNI-free core they share.
 * It hands the work to Debian's `adb` (server and client) and `fastboot` programs, run as child
 * processes, and to plain loopback sockets; see README.md in this folder.
 */
#ifndef SIXO_CORE_H
#define SIXO_CORE_H

#include <stddef.h>
#include <sys/types.h>

/* ---- settings: an override set by the JNI layer (from a Java system property) wins over the
 * environment variable of the same name, which wins over the default. */
#define SIXO_KEY_FRONT_PORT      "SIXO_ADB_FRONT_PORT"      /* sixo.adb.front.port, default 5040 */
#define SIXO_KEY_SERVER_PORT     "SIXO_ADB_SERVER_PORT"     /* sixo.adb.server.port, default 5041 */
#define SIXO_KEY_ADB_PATH        "SIXO_ADB_PATH"            /* sixo.adb.path, default adb */
#define SIXO_KEY_FASTBOOT_PATH   "SIXO_FASTBOOT_PATH"       /* sixo.fastboot.path, default fastboot */
#define SIXO_KEY_FASTBOOT_TARGET "SIXO_FASTBOOT_TARGET"     /* sixo.fastboot.target, no default */
#define SIXO_KEY_SCAN_PORTS      "SIXO_SCAN_PORTS"          /* sixo.scan.ports, default: the port asked for */
#define SIXO_KEY_USB_DEVICE      "SIXO_USB_DEVICE"          /* sixo.usb.device, none: no USB device here */

struct sixo_setting_def { const char *key; const char *property; const char *def; };
extern const struct sixo_setting_def sixo_settings[];

void sixo_set_override(const char *key, const char *value); /* value NULL clears */
/* returns a malloc'd copy (never NULL unless no default and nothing set) */
char *sixo_setting(const char *key);
int sixo_setting_int(const char *key, int def);
/* The stand-in that an attached USB device stands for (setting SIXO_USB_DEVICE, 127.0.0.1:<port>,
 * its adb port in adb mode or its fastboot port in fastboot mode): that port, 0 when unset. */
int sixo_usb_port(void);

/* ---- small buffers */
typedef struct { char *data; size_t len, cap; } sixo_buf;
void sixo_buf_add(sixo_buf *b, const void *p, size_t n);
void sixo_buf_adds(sixo_buf *b, const char *s);
void sixo_buf_addf(sixo_buf *b, const char *fmt, ...);
void sixo_buf_free(sixo_buf *b);
char *sixo_buf_cstr(sixo_buf *b); /* NUL-terminates, returns data (owned by the buffer) */

void sixo_log(const char *fmt, ...);

/* ---- sockets (loopback only) */
int sixo_connect_loopback(int port, int timeout_ms);      /* 127.0.0.1:port, -1 on failure */
int sixo_connect_host(const char *host, int port, int timeout_ms);
int sixo_read_full(int fd, void *buf, size_t n);          /* 0 ok, -1 error/EOF */
int sixo_write_full(int fd, const void *buf, size_t n);   /* 0 ok, -1 error */
int sixo_send_request(int fd, const char *req);           /* hex4 length + text */
int sixo_read_hex4(int fd);                               /* -1 on error */
/* smart-socket query against an adb server on 127.0.0.1:port.
 * Returns 0 on OKAY (out = the length-prefixed answer, or "" if with_payload is 0),
 * 1 on FAIL (out = the message), -1 when the server can't be reached. *out is malloc'd. */
int sixo_adb_query(int port, const char *req, int with_payload, char **out);

/* ---- processes */
/* Starts argv[0] (looked up in PATH) with fds 0/1/2 set to in_fd/out_fd/err_fd (-1: /dev/null),
 * environment = environ with `set` (NAME=VALUE entries) applied and `unset` names removed.
 * The child gets SIGTERM when the thread that started it ends. Returns the pid or -1. */
pid_t sixo_spawn(char *const argv[], int in_fd, int out_fd, int err_fd,
                 const char *const set[], const char *const unset[]);
int sixo_wait(pid_t pid); /* exit code; 128+signal when killed */

/* output callback for streamed output; returns non-zero to stop (the child is then killed) */
typedef int (*sixo_out_cb)(void *ud, const char *data, size_t len);
enum { SIXO_CHUNKS = 0, SIXO_LINES = 1 };
/* Reads fd until EOF, passing output on: SIXO_CHUNKS coalesces bursts (flushes after 100 ms of
 * quiet, at 64 KiB, or at EOF; never splits a UTF-8 sequence), SIXO_LINES passes one line at a
 * time without its newline. Returns 0, or 1 if the callback asked to stop. */
int sixo_pump(int fd, int mode, sixo_out_cb cb, void *ud);

/* a set of running child pids that can be cancelled (AdbClient.cancelCommands) */
typedef struct sixo_pids sixo_pids;
sixo_pids *sixo_pids_new(void);
void sixo_pids_add(sixo_pids *p, pid_t pid);
void sixo_pids_remove(sixo_pids *p, pid_t pid);
void sixo_pids_kill(sixo_pids *p);
void sixo_pids_free(sixo_pids *p);

/* ---- adb client side (libadb-sixo) */
/* Runs an adb command line (argv without the leading "adb") against the stand-in's adb server.
 * `devices -l` is answered in the app's form, `pair` exchanges the code with the device, every
 * other command runs Debian's adb client. Output goes to cb; returns the exit code. */
int sixo_exec_adb(int argc, char **argv, int mode, sixo_out_cb cb, void *ud, sixo_pids *pids);
/* The app's device list: `serial\t@state\t@devpath\t@product\t@model\t@device;\n` per device.
 * Returns 0 or -1 (server not reachable); *out malloc'd. */
int sixo_devices_app_form(char **out);
/* Pairing with the device stand-in's pairing port; returns adb-style text, malloc'd. */
char *sixo_pair(const char *host, int port, const char *code);
/* Tries each port of the configured range on 127.0.0.1; for every adb daemon found it asks the
 * server to connect and reports "127.0.0.1:<port>" through cb. Returns the number reported. */
int sixo_scan(const char *hint_a, const char *hint_b, sixo_out_cb cb, void *ud);
/* USB: the attached device is an adb device where an adb daemon answers at the USB device setting;
 * registering it has the adb server connect to it there (reported by the connected event). */
int sixo_usb_is_adb(void);
void sixo_usb_register_adb(void);

/* ---- server side (libadb-sixo) */
enum { SIXO_EV_CONNECTED = 1, SIXO_EV_DISCONNECTED = 2, SIXO_EV_FATAL = 3 };
typedef void (*sixo_event_cb)(void *ud, int kind, const char *text);
/* Runs Debian's adb server behind the front on 127.0.0.1:<front port>; blocks until it stops.
 * Returns 1 when it ran and was stopped on request, 0 otherwise (the fatal event says why). */
int sixo_server_run(const char *home_dir, const char *token, sixo_event_cb cb, void *ud);
void sixo_server_stop(void);
int sixo_server_running(void);

/* ---- fastboot (libbugjaeger) */
void sixo_fastboot_set_tmpdir(const char *dir);
/* argv may start with "fastboot". `usb`: for the attached USB device (aimed at the USB device
 * setting when set), else for the fastboot target setting. Output either to the two files
 * (stdout_path/stderr_path) or, when cb is set, line by line to cb. Returns the exit code. */
int sixo_exec_fastboot(int argc, char **argv, int usb, const char *stdout_path, const char *stderr_path,
                       sixo_out_cb cb, void *ud);
/* USB: the attached device is a fastboot device with this serial where a fastboot-over-TCP
 * bootloader answers at the USB device setting and its `serialno` is `serial`. */
int sixo_usb_is_fastboot(const char *serial);

#endif
