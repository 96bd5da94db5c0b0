/*
 * Pairs a numeric message type code with raw payload bytes.
 */
package eu.dranovo.hackendebug.utils

data class DeviceMessage(val type: Int, val payload: ByteArray)
