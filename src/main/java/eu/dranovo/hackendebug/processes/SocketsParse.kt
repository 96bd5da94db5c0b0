/*
 * Forwards a shell result's output and the known socket inodes to ProcessParser.parseSockets.
 */
package eu.dranovo.hackendebug.processes

internal fun parseSockets(result: ProcessShellResult, inodes: Set<String>): String {
    return ProcessParser.parseSockets(result.output, inodes)
}
