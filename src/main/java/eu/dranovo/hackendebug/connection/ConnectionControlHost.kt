/*
 * Declares three operations an implementer supplies: choose a device as target, refresh the list
 * of targets, and show the wireless connection dialog.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.adb.AndroidDevice

internal interface ConnectionControlHost {
    fun selectConnectionTarget(device: AndroidDevice)
    fun refreshConnectionTargets()
    fun showWirelessConnectionDialog()
}
