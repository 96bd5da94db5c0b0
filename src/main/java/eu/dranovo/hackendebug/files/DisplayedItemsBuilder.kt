/*
 * Filters and then sorts the given list in place, using the fragment's applyFilter and the
 * comparator, and returns that same list instance rather than a copy.
 */
package eu.dranovo.hackendebug.files

import java.util.Comparator

internal class DisplayedItemsBuilder(
    private val fragment: FileManagerFragment,
    private val sourceItems: ArrayList<FileInfo>,
     private val activeFilter: String,
     private val comparator: Comparator<FileInfo>
) {
    operator fun invoke(): ArrayList<FileInfo> {
        return sourceItems.apply {
            fragment.applyFilter(this, activeFilter)
            sortWith(comparator)
        }
    }
}
