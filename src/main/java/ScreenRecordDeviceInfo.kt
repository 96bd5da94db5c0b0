/**
 * Immutable value pairing a device name with integer width and height.
 */
data class ScreenRecordDeviceInfo(
    val name: String,
    val width: Int,
    val height: Int
)
