package eu.dranovo.hackendebug.utils

import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * A page that is told when another device is selected in the devices bar.
 */
interface DeviceSelectedListener {
    fun onDeviceSelected(device: AndroidDevice?)
}
