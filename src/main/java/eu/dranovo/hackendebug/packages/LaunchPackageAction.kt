/*
 * Launches a package on the fragment's ADB device and keeps a locked screen rotation locked. Three
 * shell commands run in order over one client: read the auto-rotate setting, launch the package
 * through monkey, then write 0 back only if the first read gave 0. Each read gathers output chunks
 * into one string.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService

class LaunchPackageAction(private val fragment: PackageFragment, private val pkg: String?) {
    suspend fun perform() {

        try {
            AdbClient2(AdbServerService.getClientToken(fragment.requireContext())).use { client ->

                /*
                   check current auto-rotate settings
                  */
                val connWait = client.connectShell(fragment.adbDeviceHolder?.device, "shell", "settings get system accelerometer_rotation")

                var checkRotationValue = ""
                connWait.read { s ->
                    checkRotationValue += s
                }
                // Only an exact "0" after trimming counts as locked; an empty or unexpected reply
                // leaves the setting untouched afterwards.
                val isLockedPreviously = (checkRotationValue.trim() == "0")
                Log.d(PackageFragment.TAG, "Previous locked rotation=$isLockedPreviously")


                val pkgClean = pkg?.trim { it <= ' ' }
                // A count of 1 makes monkey send a single event limited to this package.
                val launchCmd = "monkey -p $pkgClean 1"
                val connWait2 = client.connectShell(fragment.adbDeviceHolder?.device, "shell", launchCmd)

                var cmdResult = ""
                connWait2.read(5000) { s ->
                    cmdResult += s
                }

                Log.d(PackageFragment.TAG, "package launch result = $cmdResult")


                // The put runs only after the launch read returns, so it follows the launch.
                if (isLockedPreviously) {
                    Log.d(PackageFragment.TAG, "rotation was locked before, so restore previous state")
                    client.connectShell(fragment.adbDeviceHolder?.device, "shell", "settings put system accelerometer_rotation 0")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
