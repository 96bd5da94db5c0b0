/*
 * Builds an ApkListItem for each installed package whose APK path can be read, working on the
 * service's worker thread, and broadcasts the list back to the app. onHandleIntent accepts only
 * the load action and passes it to loadApkInfo. loadApkInfo queries the package manager, measures
 * each APK file on disk and sends the list as an extra under KEY_APK_ITEMS.
 */
package eu.dranovo.hackendebug.packages

import android.app.IntentService
import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Log
import android.widget.Toast
import eu.dranovo.hackendebug.utils.bytesToHumanReadable
import java.io.File
import java.util.ArrayList

class ApkItemLoaderService : IntentService("ApkItemLoaderService") {

    companion object {
        val ACTION_LOAD_PACKAGE_INFO = "ApkItemLoaderService.action.load.icons"
        val ACTION_PACKAGE_INFO_LOADED = "ApkItemLoaderService.action.icons.loaded"
        val KEY_PACKAGES = "key.packages"
        val KEY_APK_ITEMS = "key.apk.items"
    }


    fun loadApkInfo(intent: Intent) {
        try {
            val itemList = ArrayList<ApkListItem>()

            val installedPackageList: List<PackageInfo> = packageManager.getInstalledPackages(0)

            for (packageInfo in installedPackageList) {
                try {
                    // If applicationInfo or sourceDir is null, this line throws. The inner catch
                    // only logs the error, so that package is left out and the rest of the scan
                    // goes on.
                    val size = File(packageInfo!!.applicationInfo!!.sourceDir!!).length()
                    itemList.add(ApkListItem(
                        packageInfo.packageName,
                        packageInfo.applicationInfo?.loadLabel(packageManager)?.toString() ?: packageInfo.packageName,
                        bytesToHumanReadable(size) ?: "",
                        packageInfo.applicationInfo!!.sourceDir,
                        false
                    ))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            val intent2 = Intent(ACTION_PACKAGE_INFO_LOADED)
            // Setting the package limits delivery of the broadcast to receivers in this app.
            intent2.setPackage(packageName)
            intent2.putExtra(KEY_APK_ITEMS, itemList)
            sendBroadcast(intent2)
        } catch (ex: Exception) {
            ex.printStackTrace()
            try {
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onHandleIntent(i: Intent?) {
        Log.d("ApkItemLoader", "requesting info")
        // Intents with any other action, and a null intent, are ignored.
        if (i?.action == ACTION_LOAD_PACKAGE_INFO) {
            loadApkInfo(i)
        }
    }

}
