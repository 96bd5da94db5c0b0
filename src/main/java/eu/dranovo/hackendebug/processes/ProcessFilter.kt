/*
 * Defines a fixed three-value choice for filtering processes.
 */
package eu.dranovo.hackendebug.processes

enum class ProcessFilter {
    ALL,
    APPLICATIONS,
    SYSTEM
}
