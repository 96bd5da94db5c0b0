/*
 * Stand-in for the app's native libraries, test program: drives the same C core that libadb-sixo and
 * libbugjaeger use (Debian's adb server behind the 127.0.0.1:5040 front, Debian's adb client and
 * fastboot) without a JVM, for trying the stand-ins by hand.
 *   sixo-tool server HOME TOKEN        run the server + front until SIGINT/SIGTERM, print events
 *   sixo-tool exec ARGS...             like AdbClient.execAdbCommand (chunks marked, exit code last)
 *   sixo-tool exec2 ARGS...            like AdbClient.execAdbCommand2 (whole output)
 *   sixo-tool pair HOST PORT CODE      like AdbClient.pair
 *   sixo-tool scan PORT                like AdbServerService.startScanning
 *   sixo-tool fastboot ARGS...         like execFastbootWithOutputListener (one callback per line)
 *   sixo-tool fastboot-files OUT ERR ARGS...   like execFastboot
 * Settings come from the environment (SIXO_ADB_FRONT_PORT, SIXO_ADB_SERVER_PORT, ...).
 */
#define _GNU_SOURCE
#include "sixo_core.h"

#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void on_event(void *ud, int kind, const char *text) {
    (void)ud;
    printf("EVENT %s %s\n", kind == SIXO_EV_CONNECTED ? "connected" : kind == SIXO_EV_DISCONNECTED ? "disconnected" : "fatal", text);
    fflush(stdout);
}

static void on_signal(int s) {
    (void)s;
    sixo_server_stop();
}

static int print_chunk(void *ud, const char *d, size_t n) {
    (void)ud;
    printf("<<chunk %zu>>", n);
    fwrite(d, 1, n, stdout);
    fflush(stdout);
    return 0;
}

static int print_line(void *ud, const char *d, size_t n) {
    (void)ud;
    printf("| %.*s\n", (int)n, d);
    fflush(stdout);
    return 0;
}

static int collect(void *ud, const char *d, size_t n) {
    sixo_buf_add(ud, d, n);
    return 0;
}

int main(int argc, char **argv) {
    if (argc < 2) {
        fprintf(stderr, "usage: see the comment at the top of sixo_tool.c\n");
        return 2;
    }
    const char *cmd = argv[1];
    if (!strcmp(cmd, "server") && argc >= 4) {
        struct sigaction sa;
        memset(&sa, 0, sizeof sa);
        sa.sa_handler = on_signal;
        sigaction(SIGINT, &sa, NULL);
        sigaction(SIGTERM, &sa, NULL);
        int ok = sixo_server_run(argv[2], argv[3], on_event, NULL);
        printf("adbStart returned %d\n", ok);
        return ok ? 0 : 1;
    }
    if (!strcmp(cmd, "exec")) {
        sixo_pids *p = sixo_pids_new();
        int rc = sixo_exec_adb(argc - 2, argv + 2, SIXO_CHUNKS, print_chunk, NULL, p);
        printf("<<exit %d>>\n", rc);
        return 0;
    }
    if (!strcmp(cmd, "exec2")) {
        sixo_buf b = {0};
        sixo_exec_adb(argc - 2, argv + 2, SIXO_CHUNKS, collect, &b, NULL);
        fwrite(b.data ? b.data : "", 1, b.len, stdout);
        return 0;
    }
    if (!strcmp(cmd, "pair") && argc >= 5) {
        char *r = sixo_pair(argv[2], atoi(argv[3]), argv[4]);
        printf("%s\n", r);
        return 0;
    }
    if (!strcmp(cmd, "scan") && argc >= 3) {
        int n = sixo_scan(argv[2], NULL, print_line, NULL);
        printf("found %d\n", n);
        return 0;
    }
    if (!strcmp(cmd, "fastboot")) {
        int rc = sixo_exec_fastboot(argc - 2, argv + 2, 0, NULL, NULL, print_line, NULL);
        printf("exit %d\n", rc);
        return 0;
    }
    if (!strcmp(cmd, "fastboot-files") && argc >= 4) {
        int rc = sixo_exec_fastboot(argc - 4, argv + 4, 0, argv[2], argv[3], NULL, NULL);
        printf("exit %d\n", rc);
        return 0;
    }
    fprintf(stderr, "unknown command\n");
    return 2;
}
