/*
 * Registers each destination path from an intent extra with the system. Paths under the public
 * Downloads directory go to the download manager, and all other paths go to a file scan.
 */
package eu.dranovo.hackendebug.packages

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import eu.dranovo.hackendebug.utils.addToDownloads
import eu.dranovo.hackendebug.utils.tryScanFile
import java.io.File

fun PackageFragment.handleDownloadDestinations(intent: Intent) {
    try {
        // A missing extra becomes an empty list, so the loop below does nothing.
        val destinationPaths = intent.getStringArrayListExtra(PackageIntentService.KEY_DESTINATION) ?: ArrayList()
        val downloadManager =
            requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        Log.d(PackageFragment.TAG, "total destinations: ${destinationPaths.size}")

        destinationPaths.forEach {
            Log.d(PackageFragment.TAG, "at destination: $it")
            // This is a plain string-prefix test against the absolute Downloads path, so any file
            // nested below that directory also counts.
            if (it.startsWith(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).absolutePath
                )
            ) {
                Log.d(PackageFragment.TAG, "addToDownloads: $it")
                addToDownloads(downloadManager, File(it))
            } else {
                tryScanFile(requireContext(), File(it))
            }
        }
    } catch (e: Exception) {
        // Any exception skips the remaining paths and is only printed, not rethrown.
        e.printStackTrace()
    }
}
