/*
 * Orders processes by ascending pid, using compareValues on the pid field.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class PidComparator : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        return compareValues(o1.pid, o2.pid)
    }
}
