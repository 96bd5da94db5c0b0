/*
 * Turns each picked URI into a readable path. Then, on the main thread, it requests a split
 * install if every URI resolved, and otherwise calls requestSync.
 */
package eu.dranovo.hackendebug.packages

import android.net.Uri
import eu.dranovo.hackendebug.utils.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PackageFragment.handleSelectedSplitApkFiles(apkFiles: ArrayList<Uri>, destinationApkFiles: ArrayList<String>) {
    try {
        apkFiles.forEach {
            Utils.getPath(requireContext(), it)?.let { path ->
                if (File(path).canRead()) {
                    destinationApkFiles.add(path)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }

    withContext(Dispatchers.Main) {
        // A URI with no path or an unreadable file leaves the sizes unequal. The sizes can only
        // match if the list started empty.
        if (destinationApkFiles.size == apkFiles.size) {
            requestSplitInstall(destinationApkFiles)
        } else {
            requestSync(apkFiles, true)
        }
    }
}
