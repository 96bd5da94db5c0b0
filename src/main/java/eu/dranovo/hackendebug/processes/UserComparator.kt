/*
 * Orders processes by the user field, using compareValues on both values.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class UserComparator : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        return compareValues(o1.user, o2.user)
    }
}
