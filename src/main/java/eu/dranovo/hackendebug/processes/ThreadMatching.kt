/*
 * Keeps only the output lines that name the process pid or contain "PID", joined by newlines.
 */
package eu.dranovo.hackendebug.processes

internal fun matchingThreadLines(result: ProcessShellResult, process: ProcessData): String {
    // The pid must stand as a whole token, so pid 12 matches "u0 12 S" but not "123".
    return result.output
        .lineSequence()
        .filter { line ->
            Regex("(^|\\s)${process.pid}(\\s|$)").containsMatchIn(line) ||
                line.contains("PID")
        }
        .joinToString("\n")
}
