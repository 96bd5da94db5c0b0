/*
 * Immutable snapshot of connection control state; every property has a default, so the no-argument
 * constructor gives empty lists, no selection, no status and both flags false.
 */
package eu.dranovo.hackendebug.connection

import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * As a data class it is updated through copy(), and equality compares all nine properties.
 */
data class ConnectionControlState(
    val connected: List<AndroidDevice> = emptyList(),
    val remembered: List<RememberedConnection> = emptyList(),
    val discovered: List<RememberedConnection> = emptyList(),
    val selected: AndroidDevice? = null,
    val selectedKey: String? = null,
    val selectionClearRequestKey: String? = null,
    val refreshing: Boolean = false,
    val operationInProgress: Boolean = false,
    val operationStatus: String? = null
)
