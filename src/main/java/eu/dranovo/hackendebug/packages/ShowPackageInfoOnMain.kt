/*
 * Hands the package name and info text to the fragment's showPackageInfo.
 */
package eu.dranovo.hackendebug.packages

class ShowPackageInfoOnMain(private val fragment: PackageFragment, private val packageName: String, private val info: String ) {
    suspend fun perform() {
        fragment.showPackageInfo(packageName, info)
    }
}
