/*
 * Connects each adb device that is ready and not yet in the manager's connection map. handleDevice
 * is asked to start its connection, and the package count it reports is logged. All devices are
 * collected before any is connected.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectDevices(manager: TargetConnectionsManager) {
    // Collect ready devices that have no connection yet
    val devicesToConnect = mutableListOf<AndroidDevice>()

    for (device in manager.adbClient.devices) {
        // Offline or unauthorized devices report another state string, so they are skipped.
        if (device.stateStr == "device")
            // The map is read on Main, the same dispatcher that handleDevice runs on below.
            if (!withContext(Dispatchers.Main) { manager.connections.containsKey(device) }) {
                devicesToConnect.add(device)
            }
    }

    for (device in devicesToConnect) {
        Log.d(TargetConnectionsManager.TAG, "connecting device for first time: $device")
        withContext(Dispatchers.Main) {
            manager.handleDevice(
                device,
                onPackageInfo = { target ->
                    Log.d(
                        TargetConnectionsManager.TAG,
                        "Got package list after device connected: ${target.size}"
                    )
                },
                startConnectionIfNotRunning = true
            )
        }
    }
}
