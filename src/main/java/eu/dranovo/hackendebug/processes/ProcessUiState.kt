/*
 * Immutable snapshot of the process view: rows, loading and pause flags, error, query, filter and
 * sort order.
 */
package eu.dranovo.hackendebug.processes

/**
 * Defaults are the starting state: no rows, no snapshot, sorted by NAME ascending.
 */
data class ProcessUiState(
    val processes: List<ProcessData> = emptyList(),
    val loading: Boolean = false,
    val hasProcessSnapshot: Boolean = false,
    val classifyingApplications: Boolean = false,
    val paused: Boolean = false,
    val error: String? = null,
    val lastUpdatedMillis: Long? = null,
    val query: String = "",
    val filter: ProcessFilter = ProcessFilter.ALL,
    val sort: ProcessSort = ProcessSort.NAME,
    val descending: Boolean = false,
)
