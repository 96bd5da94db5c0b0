/*
 * Finds devices that adb reports in the "device" state and the manager does not yet hold, then
 * hands each one to DeviceReconnect. Map lookups and reconnects switch to the Main dispatcher.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log

import eu.dranovo.hackendebug.adb.AndroidDevice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceReceiverScan(private val manager: TargetConnectionsManager) {
    suspend fun run() {
        val connectedDevices = mutableListOf<AndroidDevice>()
        manager.adbClient.devices.forEach { device ->
            if ("device" != device.stateStr) {
                return@forEach
            }
            val connected = withContext(Dispatchers.Main) {
                ConnectedDeviceCheck(manager, device).check()
            }
            if (connected) return@forEach
            connectedDevices.add(device)
        }

        connectedDevices.forEach {
            Log.d(TargetConnectionsManager.TAG, "connecting device for first time: $it")
            withContext(Dispatchers.Main) { DeviceReconnect(manager, it).run() }
        }
    }
}
