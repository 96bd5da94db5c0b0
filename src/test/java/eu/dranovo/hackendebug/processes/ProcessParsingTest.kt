package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the Processes tab makes of `ps` and `dumpsys meminfo <pid>` (ProcessViewModel's parse steps). */
class ProcessParsingTest {
    private fun ok(output: String) = ProcessShellResult(output, 0)

    @Test
    fun psRowsInTheToyboxAndTheOldToolboxForm() {
        val toybox = parseProcesses(ok("""
            USER           PID  PPID   RSS     VSZ STAT NAME
            root             1     0  9876  123456 S    init
            u0_a123       4567   789 65432 4321000 R    com.example.app:remote
        """.trimIndent()))
        assertEquals(
            listOf(ProcessData("root", 1, 0, 123456, 9876, "S", "init"),
                ProcessData("u0_a123", 4567, 789, 4321000, 65432, "R", "com.example.app:remote")),
            toybox)

        val toolbox = parseProcesses(ok("""
            USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
            root      1     0     8856   764   ffffffff 00000000 S /init
            u0_a12    812   180   912340 40212 ffffffff 00000000 D com.android.phone
        """.trimIndent()))
        assertEquals(
            listOf(ProcessData("root", 1, 0, 8856, 764, "S", "/init"),
                ProcessData("u0_a12", 812, 180, 912340, 40212, "D", "com.android.phone")),
            toolbox)
    }

    @Test
    fun meminfoOfAnAppANativeProcessAndAMissingPid() {
        val app = summarizeMemory(ok("""
            Applications Memory Usage (in Kilobytes):
            Uptime: 1234567 Realtime: 1234567

            ** MEMINFO in pid 4567 [com.example.app] **
                               Pss  Private  Private  SwapPss      Rss     Heap     Heap     Heap
                             Total    Dirty    Clean    Dirty    Total     Size    Alloc     Free
                            ------   ------   ------   ------   ------   ------   ------   ------
              Native Heap     4900     4900        0       10     6000    12000     8000     4000
                    TOTAL    40000    30000     5000      100    80000    30000    20000    10000

             App Summary
                                   Pss(KB)                        Rss(KB)
                                    ------                         ------
                       Java Heap:     2345                          12345
                   Private Other:     1200

                       TOTAL PSS:    40000            TOTAL RSS:    80000       TOTAL SWAP PSS:      100

             Objects
                           Views:       10         ViewRootImpl:        1
        """.trimIndent()))
        assertEquals("""
            Process: com.example.app (pid 4567)
            Java Heap: 2345 KB PSS, 12345 KB RSS
            Private Other: 1200 KB
            TOTAL PSS: 40000 KB
            TOTAL RSS: 80000 KB
            TOTAL SWAP PSS: 100 KB
        """.trimIndent(), app)

        val native = summarizeMemory(ok("""
            ** MEMINFO in pid 1 [init] **
                               Pss  Private  Private  SwapPss      Rss
                             Total    Dirty    Clean    Dirty    Total
                            ------   ------   ------   ------   ------
                    TOTAL     1234     1000      200       10     3000
        """.trimIndent()))
        assertEquals("Process: init (pid 1)\nTotal PSS: 1234 KB", native)

        assertEquals("No process found for: 42", summarizeMemory(ok("No process found for: 42\n")))
    }

    @Test
    fun threadsFromPsTAndFromTheFullListWhenThePerPidFormIsRefused() {
        val perPid = ok("""
            PID   TID S PRI NI %CPU TNAME
            4567 4567 S  19  0  2.5 example.app
            4567 4570 R  19  0 10.0 RenderThread
            4567 4571 S  19  0  0.0 Binder:4567_1
        """.trimIndent())
        assertEquals(false, needsFallback(perPid))
        assertEquals("Threads: 3\nStates: S 2, R 1\nBusiest:\n  RenderThread (tid 4570): 10.0%\n  example.app (tid 4567): 2.5%", summarizeThreads(perPid))

        assertEquals(true, needsFallback(ProcessShellResult("bad -o", 1)))
        assertEquals(true, needsFallback(ok("PID TID S PRI NI %CPU TNAME")))
        val all = ok("""
            USER PID TID PPID VSZ RSS WCHAN ADDR S CMD
            root 1 1 0 100 10 0 0 S init
            u0_a1 4567 4567 1 200 20 0 0 S example.app
            u0_a1 4567 4570 1 200 20 0 0 R RenderThread
            u0_a1 45678 45678 1 200 20 0 0 S other
        """.trimIndent())
        val process = ProcessData("u0_a1", 4567, 1, 200, 20, "S", "example.app")
        assertEquals("Threads: 2\nStates: S 1, R 1", summarizeThreads(all.copy(output = matchingThreadLines(all, process))))
    }

    @Test
    fun openFilesAndSocketsFromLsofOrTheProcFdListing() {
        val lsof = ok("""
            COMMAND     PID   USER   FD      TYPE  DEVICE  SIZE/OFF   NODE NAME
            example.app 4567 u0_a1  mem       REG   253,0    1000   123 /system/lib64/libc.so
            example.app 4567 u0_a1    0u      CHR     1,3      0t0     5 /dev/null
            example.app 4567 u0_a1    5r      REG   253,5    4096   777 /data/data/example.app/db
            example.app 4567 u0_a1    6u     unix             0t0  31337 socket
            example.app 4567 u0_a1    7u     IPv4              0t0  31338 TCP
        """.trimIndent())
        assertEquals("Open descriptors: 4\nDevices: 1\nFiles: 1\nSockets: 2\nMemory-mapped files: 1\n\n/data/data/example.app/db\n/dev/null", summarizeOpenFiles(lsof))
        assertEquals(setOf("31337", "31338"), extractSocketInodes(lsof.output))

        val fds = "/proc/4567/fd/0|/dev/null\n/proc/4567/fd/3|pipe:[99]\n/proc/4567/fd/4|socket:[4242]\n/proc/4567/fd/5|anon_inode:[eventfd]"
        assertEquals("Open descriptors: 4\nDevices: 1\nPipes: 1\nSockets: 1\nAnonymous inodes: 1\n\n/dev/null", summarizeOpenFiles(ok(fds)))
        assertEquals(setOf("4242"), extractSocketInodes(fds))

        val tables = ok("""
            __BJ_NET_tcp__
              sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
               0: 0100007F:13AD 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10001        0 4242 1 0
               1: 0100007F:13AE 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10001        0 9999 1 0
            __BJ_NET_tcp6__
            __BJ_NET_unix__
            Num       RefCount Protocol Flags    Type St Inode Path
            0000000000000000: 00000002 00000000 00010000 0001 01 31337 @example_socket
        """.trimIndent())
        assertEquals("Sockets: 2\nTCP 127.0.0.1:5037 -> 0.0.0.0:0 LISTEN (inode 4242)\nUNIX STREAM @example_socket LISTENING (inode 31337)",
            parseSockets(tables, setOf("4242", "31337")))
        assertEquals("", parseSockets(tables, setOf("1")))
    }

    @Test
    fun packageListsSplitBySectionMarkersFirstEntryWins() {
        assertEquals(
            listOf(TargetPackageInfo("android", "", true, true), TargetPackageInfo("com.example.app", "", true, false)),
            parseMinimalPackageInfo(ok("__BJ_SYSTEM_PACKAGES__\npackage:android\n__BJ_USER_PACKAGES__\npackage:com.example.app\npackage:android\nnoise\n")))
    }
}
