/*
 * Holds one control message: a required type plus optional parameters that default to null, so a
 * sender sets only the fields that message needs. Being a data class, two messages with equal
 * values compare equal.
 */
package eu.dranovo.hackendebug.utils

data class NewControlMessage(val type: NewControlMessageType,
                             val text: String? = null,
                             val metaState: Int? = null,
                             val action: Int? = null,
                             val keycode: Int? = null,
                             val actionButton: Int? = null,
                             val buttons: Int? = null,
                             val pointerId: Long? = null,
                             val pressure: Short? = null,
                             val position: Position? = null,
                             val hScrol: Int? = null,
                             val vScrol: Int? = null,
                             val paste: Boolean? = null,
                             val repeat: Int? = null,
                             val sequence: Long? = null
)
