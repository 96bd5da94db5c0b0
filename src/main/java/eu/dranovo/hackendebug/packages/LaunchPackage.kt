/*
 * Starts an app over ADB by opening a shell connection to the held device and running monkey
 * limited to the package with one event, then logging the output read within 5000.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService

suspend fun PackageFragment.launchPackage(packageName: String?) {
        try {
            AdbClient2(AdbServerService.getClientToken(requireContext())).use { client ->
                val device = adbDeviceHolder?.getDevice()
                val cmd = "monkey -p ${packageName?.trim()} 1"
                val conn = client.connectShell(device, "shell", cmd)
                var result = ""
                conn.read(5000) { str ->
                    result += str
                }
                Log.d(PackageFragment.TAG, "package launch result = $result")
            }
        } catch (e: Exception) {
            // Any failure is printed and not rethrown.
            e.printStackTrace()
        }
}
