/*
 * Builds the shown process list: entries enriched with the package snapshot are kept by category
 * and query, then sorted by the chosen key, with pid breaking ties for every key but PID.
 */
package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal fun visibleProcesses(
    state: ProcessUiState,
    model: ProcessViewModel,
    source: List<ProcessData>,
    packageSnapshot: Map<String, TargetPackageInfo>
): List<ProcessData> {
    // Trimmed and lowercased once so an all-space query counts as blank and matching ignores case.
    val query = state.query.trim().lowercase()
    val filtered = model.enrich(source, packageSnapshot)
        .asSequence()
        .filter { process ->
            when (state.filter) {
                ProcessFilter.ALL -> true
                ProcessFilter.APPLICATIONS -> process.packageName != null
                // SYSTEM keeps unpackaged processes and system apps, so it overlaps APPLICATIONS
                // for system apps.
                ProcessFilter.SYSTEM -> process.packageName == null || process.isSystemApp
            }
        }
        .filter { process ->
            query.isBlank() || listOf(
                process.name,
                process.label,
                process.packageName.orEmpty(),
                process.pid.toString(),
                process.user
            ).any { it.lowercase().contains(query) }
        }
        .toList()

    val base = when (state.sort) {
        ProcessSort.NAME -> nameComparator().thenBy { it.pid }
        ProcessSort.MEMORY -> memoryComparator().thenBy { it.pid }
        ProcessSort.PID -> pidComparator()
        ProcessSort.USER -> UserThenPidComparator(userComparator())
        ProcessSort.STATE -> StateThenPidComparator(stateComparator())
    }
    // Reversal covers the pid tie-break too, so equal keys also flip order.
    val comparator = if (state.descending) base.reversed() else base
    return filtered.sortedWith(comparator)
}
