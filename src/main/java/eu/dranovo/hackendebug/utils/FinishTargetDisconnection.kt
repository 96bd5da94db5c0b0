/*
 * Resets the port to -1, then reports the old port to onDisconnected.
 */
package eu.dranovo.hackendebug.utils

suspend fun finishTargetDisconnection(connection: ServerExecConnection, port: Int) {
    connection.port = -1
    connection.onDisconnected?.invoke(port)
}
