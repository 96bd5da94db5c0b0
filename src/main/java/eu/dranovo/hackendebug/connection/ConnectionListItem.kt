/*
 * Sealed set of row kinds for a connection list: a device target with a selection flag, a section
 * title, an endpoint flagged as remembered or not, a status message and an empty-state message.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Because the interface is sealed, a when over its five subtypes can be exhaustive without an else
 * branch.
 */
internal sealed interface ConnectionListItem {
    data class Target(
        val device: AndroidDevice,
        val selected: Boolean
    ) : ConnectionListItem

    data class Section(val title: String) : ConnectionListItem

    data class Endpoint(
        val connection: RememberedConnection,
        val remembered: Boolean
    ) : ConnectionListItem

    data class Status(val message: String) : ConnectionListItem

    data class Empty(val message: String) : ConnectionListItem
}
