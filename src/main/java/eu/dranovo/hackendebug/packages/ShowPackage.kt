/*
 * Looks up a package's details and shows them on the main thread only when the lookup is not null;
 * otherwise it returns quietly.
 */
package eu.dranovo.hackendebug.packages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PackageFragment.showPackage(packageName: String) {
        val pkgInfo = getPackageInfo(packageName)
        if(pkgInfo != null) {
            withContext(Dispatchers.Main) {
                showPackageInfo(packageName, pkgInfo)
            }
        }
    }
