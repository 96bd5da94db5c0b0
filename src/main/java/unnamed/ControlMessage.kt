/*
 * Describes one control command as a ControlMessageType plus nullable fields that default to null,
 * so callers set only the ones they need.
 */
package unnamed

data class ControlMessage(
    val type: ControlMessageType,
    val text: String? = null,
    val metaState: Int? = null,
    val action: Int? = null,
    val keycode: Int? = null,
    val buttons: Int? = null,
    val pointerId: Long? = null,
    val pressure: Short? = null,
    val position: Position? = null,
    val hScrol: Int? = null,
    val vScrol: Int? = null,
    val paste: Boolean? = null,
    val repeat: Int? = null
)
