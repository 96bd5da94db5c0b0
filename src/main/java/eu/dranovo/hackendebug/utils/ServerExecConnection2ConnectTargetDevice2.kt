/*
 * Completes a connection on a given port: runs queued commands in order, stores the port, flags
 * the control socket as connected and notifies onConnected.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

class ServerExecConnection2ConnectTargetDevice2(
    private val connection: ServerExecConnection2,
    private val port: Int
) {

    operator fun invoke(): Unit? {
        // Run all commands that were queued while the device was not connected
        while (connection.commands.peek() != null) {
            Log.d(ServerExecConnection2.TAG, ">>>Processing enqueued commands...")
            connection.commands.poll()?.invoke()
            Log.d(ServerExecConnection2.TAG, "<<<Processed enqueued commands...")
        }

        connection.port = port
        connection.controlSocketConnected = true
        // Returns null when onConnected is unset.
        return connection.onConnected?.invoke(port, connection)
    }
}
