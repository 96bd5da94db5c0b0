/*
 * Snapshot of the shell's output lines plus a loading flag, replaced whole on each change.
 */
package eu.dranovo.hackendebug.adb

data class AdbShellState(
    val resultLines: MutableList<String>,
    val loading: Boolean
)
