/*
 * Hands a shell result's raw output to ProcessParser for a memory summary.
 */
package eu.dranovo.hackendebug.processes

internal fun summarizeMemory(result: ProcessShellResult): String {
    return ProcessParser.summarizeMeminfo(result.output)
}
