/*
 * Orders processes by the state field, using compareValues on both values.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class StateComparator : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        return compareValues(o1.state, o2.state)
    }
}
