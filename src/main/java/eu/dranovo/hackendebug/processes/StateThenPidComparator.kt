package eu.dranovo.hackendebug.processes

import java.util.Comparator

// Falls back to the pid when the base comparator considers two processes equal
class StateThenPidComparator(private val base: Comparator<ProcessData>) : Comparator<ProcessData> {
    override fun compare(left: ProcessData, right: ProcessData): Int {
        val primary = base.compare(left, right)
        if (primary != 0) return primary
        // The pid tie-break keeps processes with equal states in a fixed order.
        return compareValues(left.pid, right.pid)
    }
}
