/*
 * Resets the connection's port to -1, then reports the given port to onDisconnected when set.
 */
package eu.dranovo.hackendebug.utils

class ServerExecConnection2ConnectTargetDevice3(
    private val connection: ServerExecConnection2,
    private val port: Int
) {
    operator fun invoke(): Unit? {
        connection.port = -1
        return connection.onDisconnected?.invoke(port)
    }
}
