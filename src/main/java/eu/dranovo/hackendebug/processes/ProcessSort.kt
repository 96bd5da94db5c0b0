/*
 * Keys a process list can be sorted by; direction is a separate flag.
 */
package eu.dranovo.hackendebug.processes

enum class ProcessSort {
    NAME,
    MEMORY,
    PID,
    USER,
    STATE,
}
