package eu.dranovo.hackendebug.processes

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
}
