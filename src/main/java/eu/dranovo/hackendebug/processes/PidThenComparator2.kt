/*
 * Behaves like PidThenComparator: it returns the wrapped comparator's result unless that is zero,
 * then compares by ascending pid.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class PidThenComparator2(private val baseComparator: Comparator<ProcessData>) : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        val compare = baseComparator.compare(o1, o2)
        if (compare != 0) {
            return compare
        } else return compareValues(o1.pid, o2.pid)
    }
}
