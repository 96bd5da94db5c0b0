/*
 * Replaces the fragment's bookmarks with the given set; clearing first drops any entries that are
 * not in it.
 */
package eu.dranovo.hackendebug.files

internal class BookmarkedDirsLoader(private val fragment: FileManagerFragment, private val bookmarks: Set<String>) {

    operator fun invoke() {
        fragment.bookmarkedDirectories.apply {
            clear()
            addAll(bookmarks)
        }
    }
}
