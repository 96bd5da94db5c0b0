/*
 * Wraps another process comparator and breaks its ties by ascending pid, so equal base keys still
 * sort deterministically.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class PidThenComparator(private val baseComparator: Comparator<ProcessData>) : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        val compare = baseComparator.compare(o1, o2)
        if (compare != 0) {
            return compare
        } else return compareValues(o1.pid, o2.pid)
    }
}
