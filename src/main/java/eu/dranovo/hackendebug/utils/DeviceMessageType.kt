/*
 * Numeric codes for clipboard, clipboard acknowledgement, package info and package icon messages.
 */
package eu.dranovo.hackendebug.utils

enum class DeviceMessageType(val type: Int) {
    CLIPBOARD(0),
    CLIPBOARD_ACK(1),
    PACKAGE_INFO(2),
    PACKAGE_ICON(3)
}
