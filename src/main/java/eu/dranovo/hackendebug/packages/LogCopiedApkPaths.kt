/*
 * Logs each copied APK path with its exists and canRead results; it returns nothing and changes no
 * file.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import java.io.File

fun logCopiedApkPaths(destinationApkFiles: ArrayList<String>) {
    destinationApkFiles.forEach {
        Log.d(
                PackageFragment.TAG,
                "apk copied to cache: $it | exists=${File(it).exists()} | canRead=${File(
                    it
                ).canRead()}"
            )
    }
}
