/*
 * Clears all data of one package on the fragment's ADB device by running "pm clear" in a shell,
 * then logs the command output.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService

class ClearPackageData(private val fragment: PackageFragment, private val packageName: String) {
    suspend fun perform() {
        try {
            AdbClient(AdbServerService.getClientToken(fragment.requireContext())).use { client ->
                val fullResult = client.execAdbCommand(fragment.adbDeviceHolder?.device, "shell", "pm clear $packageName")

                Log.d(PackageFragment.TAG, "Clear data for $packageName result=$fullResult")
            }
        } catch (e: Exception) {
            // Any failure, including a fragment with no context, is only printed, so the caller is
            // never told the clear failed.
            e.printStackTrace()
        }
    }
}
