/*
 * Writes one debug line per path, reporting whether that file exists and is readable when logged.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import java.io.File

/**
 * Log all paths copied to cache
 */
internal fun logApkPaths(path: ArrayList<String>) {
    path.forEach {
        Log.d(
            PackageFragment.TAG, "apk copied to cache: $it | " +
                    "exists=${File(it).exists()} | " +
                    "canRead=${File(it).canRead()}"
        )
    }
}
