/*
 * Pairs a process with its memory, threads, open files and sockets sections, each starting as a
 * default IDLE section with empty texts.
 */
package eu.dranovo.hackendebug.processes

data class ProcessDetailUiState(
    val process: ProcessData,
    val memory: ProcessDetailSection = ProcessDetailSection(),
    val threads: ProcessDetailSection = ProcessDetailSection(),
    val openFiles: ProcessDetailSection = ProcessDetailSection(),
    val sockets: ProcessDetailSection = ProcessDetailSection()
)
