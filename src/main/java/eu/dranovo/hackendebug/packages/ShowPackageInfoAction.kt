/*
 * Fetches package info from the fragment and, only when it is not null, shows it through
 * ShowPackageInfoOnMain on the main dispatcher.
 */
package eu.dranovo.hackendebug.packages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowPackageInfoAction(private val fragment: PackageFragment, private val packageName: String) {
    suspend fun perform() {
        val info = fragment.getPackageInfo(packageName)

        info?.let {
            withContext(Dispatchers.Main) {
                ShowPackageInfoOnMain(fragment, packageName, info).perform()
            }
        }
    }
}
