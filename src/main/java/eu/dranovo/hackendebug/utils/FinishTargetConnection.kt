/*
 * Completes a target connection: runs every enqueued command, records the port, sets
 * controlSocketConnected under the mutex, then calls onConnected with the port and connection.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.sync.withLock

suspend fun finishTargetConnection(connection: ServerExecConnection, port: Int) {

    while (connection.commands.peek() != null) {
        Log.d(ServerExecConnection.TAG, ">>>Processing enqueued commands...")
        connection.commands.poll()?.invoke()
        Log.d(ServerExecConnection.TAG, "<<<Processed enqueued commands...")
    }

    connection.port = port

    // Locked because startServerLoop reads and clears this flag under the same mutex.
    connection.mutex.withLock {
        connection.controlSocketConnected = true
    }

    Log.d(ServerExecConnection.TAG, "startStopPair..................onConected()")

    connection.onConnected?.invoke(port, connection)
}
