/*
 * Passes descriptor output to ProcessParser to extract the socket inode strings.
 */
package eu.dranovo.hackendebug.processes

internal fun extractSocketInodes(descriptorOutput: String): Set<String> {
    return ProcessParser.extractSocketInodes(descriptorOutput)
}
