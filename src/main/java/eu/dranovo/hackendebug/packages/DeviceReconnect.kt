/*
 * Passes the device to the manager with a forced connection start and PackageListLogger as package
 * callback.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice

internal class DeviceReconnect(
    private val manager: TargetConnectionsManager,
    private val device: AndroidDevice
) {
    fun run() {
        manager.handleDevice(device, PackageListLogger, startConnectionIfNotRunning = true)
    }
}
