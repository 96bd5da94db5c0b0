package eu.dranovo.hackendebug.utils

/**
 * Device name and screen size that the device-side server sends first (see readDeviceInfo).
 */
data class ScreenRecordDeviceInfo(val name: String, val width: Int, val height: Int)
