/*
 * Orders processes by the rssKb field, smallest first, using compareValues.
 */
package eu.dranovo.hackendebug.processes

import java.util.Comparator

class RssKbComparator : Comparator<ProcessData> {
    override fun compare(o1: ProcessData, o2: ProcessData): Int {
        return compareValues(o1.rssKb, o2.rssKb)
    }
}
