/*
 * Hands a shell result's output to ProcessParser for a thread summary.
 */
package eu.dranovo.hackendebug.processes

internal fun summarizeThreads(result: ProcessShellResult): String {
    return ProcessParser.summarizeThreads(result.output)
}
