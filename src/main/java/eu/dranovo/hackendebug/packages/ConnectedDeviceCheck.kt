/*
 * Tells whether the manager's connections map already has this device as a key.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice

internal class ConnectedDeviceCheck(
    private val manager: TargetConnectionsManager,
    private val device: AndroidDevice
) {
    fun check(): Boolean = manager.connections.containsKey(device)
}
