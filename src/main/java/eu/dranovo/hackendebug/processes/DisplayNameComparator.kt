/*
 * Orders processes by display name, ignoring case by comparing lowercased copies of both names.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class DisplayNameComparator : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        return compareValues(o1.displayName.lowercase(), o2.displayName.lowercase())
    }
}
