/*
 * Registers a freshly pulled file with the system so it shows up outside this app, choosing the
 * route by where the destination path lies. Any exception is printed and swallowed.
 */
package eu.dranovo.hackendebug.files

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.util.Log

import eu.dranovo.hackendebug.utils.addToDownloads
import eu.dranovo.hackendebug.utils.tryScanFile

import java.io.File

internal class PulledFileRefresher(private val dest: String?, private val fragment: FileManagerFragment) {

    operator fun invoke() {
        try {
            Log.d(FileManagerFragment.TAG, "refreshing destination: $dest")
            // files in the public Downloads directory go to DownloadManager, others are media-scanned
            val downloadsPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).absolutePath
            // A null dest throws here and lands in the catch block, so nothing is registered. The
            // prefix test is plain string matching, so a sibling folder whose name merely begins
            // with the Downloads folder's name also matches.
            dest!!.let {
                if (it.startsWith(downloadsPath)) {
                    val dm =
                        fragment.requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    addToDownloads(dm, File(it))
                } else {
                    tryScanFile(fragment.requireContext(), File(it))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
