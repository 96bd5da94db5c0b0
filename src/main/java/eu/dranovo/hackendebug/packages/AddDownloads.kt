/*
 * Registers each file path from the intent's destination list with the system DownloadManager when
 * it lies under the public Downloads directory, and otherwise hands it to a media scan.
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

/**
 * Add downloads to the Android Download manager
 */
internal fun PackageFragment.addDownloads(intent: Intent) {
    try {
        // A missing extra becomes an empty list, so the loop runs zero times.
        val destinations = intent.getStringArrayListExtra(PackageIntentService.KEY_DESTINATION)
                ?: arrayListOf()
        val downloadManager =
            requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        Log.d(PackageFragment.TAG, "total destinations: ${destinations.size}")
        destinations.forEach {
            Log.d(PackageFragment.TAG, "at destination: $it")
            val downloadDir =
                Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .absolutePath

            // This is a plain string prefix test on the absolute path. For example,
            // /storage/emulated/0/Download/a.apk matches when downloadDir is
            // /storage/emulated/0/Download.
            if (it.startsWith(downloadDir)) {
                Log.d(PackageFragment.TAG, "addToDownloads: $it")
                addToDownloads(downloadManager, File(it))
            } else { // not in the downloads dir, just try to scan it
                tryScanFile(requireContext(), File(it))
            }

        }
    } catch (e: Exception) {
        // Any exception stops the remaining destinations and is only printed. That includes
        // requireContext throwing when the fragment is detached.
        e.printStackTrace()
    }
}
