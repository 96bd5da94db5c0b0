/*
 * Parses ps shell output; findCurrentProcess picks the fresh entry sharing the given pid, else
 * null.
 */
package eu.dranovo.hackendebug.processes

internal fun parseProcesses(result: ProcessShellResult): List<ProcessData> = ProcessParser.parsePs(result.output)

internal fun findCurrentProcess(current: ProcessShellResult, process: ProcessData): ProcessData? = ProcessParser
    .parsePs(current.output)
    .firstOrNull { it.pid == process.pid }
