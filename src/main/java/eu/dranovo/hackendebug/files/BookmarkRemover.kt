/*
 * Removes one directory path from the fragment's bookmark collection and returns the Boolean
 * result of that removal.
 */
package eu.dranovo.hackendebug.files

internal class BookmarkRemover(private val fragment: FileManagerFragment, val dir: String) {

    operator fun invoke(): Boolean =
         fragment.bookmarkedDirectories.remove(dir)
}
