package eu.dranovo.hackendebug

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.recordDeviceConnected

/**
 * Records a device connection for the review prompt when any of the given devices
 * is in the "device" state.
 */
internal suspend fun MainActivity.recordConnectedDevices(newConnectedDevices: List<AndroidDevice>) {
    // Only the "device" state counts; any other state is ignored, and an empty list records
    // nothing.
    if (newConnectedDevices.any { it.stateStr == "device" }) {
        recordDeviceConnected(this)
    }
}
