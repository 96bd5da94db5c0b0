/*
 * Adds a directory path to the fragment's bookmark collection and confirms it with a short
 * snackbar; requireView throws if the fragment currently has no view.
 */
package eu.dranovo.hackendebug.files

import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.R

internal class BookmarkSaver(private val fragment: FileManagerFragment, private val dir: String) {

    operator fun invoke() {
        fragment.bookmarkedDirectories.add(dir)
        Snackbar.make(
            fragment.requireView(),
            fragment.getString(R.string.added_to_bookmarks),
            Snackbar.LENGTH_SHORT
        ).show()
    }
}
