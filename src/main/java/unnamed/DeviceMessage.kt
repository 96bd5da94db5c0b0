/*
 * Holds one message as a raw integer type and a text string.
 */
package unnamed

data class DeviceMessage(
    val type: Int,
    val text: String
)
