package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection

/**
 * Stops the server exec connection held by the given entry.
 */
suspend fun stopConnection(connection: MutableMap.MutableEntry<AndroidDevice, ServerExecConnection>) {
    // Only the value is stopped; the entry stays in its map.
    connection.value.stop()
}
