package eu.dranovo.hackendebug.packages

import android.net.Uri
import eu.dranovo.hackendebug.utils.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve file paths of the selected split apks and request their installation
 */
internal suspend fun PackageFragment.copySplitApkFiles(
    splitUris: ArrayList<Uri>,
    filePaths: ArrayList<String>
) {
    // Any exception ends here, with neither an install nor a sync requested.
    try {
        // Collect readable file paths for the selected uris
        splitUris.forEach { uri ->
            val filePath = Utils.getPath(requireContext(), uri)
            // Skipped uris leave filePaths shorter than splitUris.
            if (filePath != null && File(filePath).canRead()) {
                filePaths.add(filePath)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }
    withContext(Dispatchers.Main) {
        // Assumes filePaths starts empty. Install directly only if every uri gave a readable path;
        // otherwise sync with a clean dir.
        if (filePaths.size == splitUris.size) {
            requestSplitInstall(filePaths)
        } else {
            requestSync(splitUris, splitApks = true)
        }
    }
}
