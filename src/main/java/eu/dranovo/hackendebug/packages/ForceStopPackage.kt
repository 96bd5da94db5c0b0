/*
 * Force-stops one package on the fragment's ADB device with "am force-stop"; the command output is
 * discarded and any exception is only printed.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService

class ForceStopPackage(private val fragment: PackageFragment, private val packageName: String) {
    suspend fun perform() {
        try {
            AdbClient(AdbServerService.getClientToken(fragment.requireContext())).use { client ->
                client.execAdbCommand(fragment.adbDeviceHolder?.device, "shell", "am force-stop $packageName")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
