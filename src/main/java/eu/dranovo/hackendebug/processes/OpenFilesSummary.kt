/*
 * Hands a shell result's output to ProcessParser for an open-files summary.
 */
package eu.dranovo.hackendebug.processes

internal fun summarizeOpenFiles(displayResult: ProcessShellResult): String {
    return ProcessParser.summarizeOpenFiles(displayResult.output)
}
