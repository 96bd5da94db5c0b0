package eu.dranovo.hackendebug.processes

// The base comparators for each ProcessSort key, used by visibleProcesses.
internal fun nameComparator(): Comparator<ProcessData> = DisplayNameComparator()

internal fun memoryComparator(): Comparator<ProcessData> = RssKbComparator()

internal fun pidComparator(): Comparator<ProcessData> = PidComparator()

internal fun userComparator(): Comparator<ProcessData> = UserComparator()

internal fun stateComparator(): Comparator<ProcessData> = StateComparator()
