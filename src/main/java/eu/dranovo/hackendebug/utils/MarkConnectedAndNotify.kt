package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.sync.withLock

/**
 * Executes client commands waiting in the queue, marks the control socket as connected
 * and notifies [ServerExecConnection.onConnected].
 * @param port the connected port
 */
internal suspend fun ServerExecConnection.markConnectedAndNotify(port: Int) {
    // Execute commands from the queue.
    while (commands.peek() != null) {
        Log.d(ServerExecConnection.TAG, ">>>Processing enqueued commands...")
        // Every queued command runs before controlSocketConnected is set; the safe call covers a
        // poll racing another consumer to an empty queue.
        commands.poll()?.invoke()
        Log.d(ServerExecConnection.TAG, "<<<Processed enqueued commands...")
    }

    this.port = port

    mutex.withLock {
        // Set under mutex because the server job checks this flag together with serverLaunched to
        // decide when running ends.
        controlSocketConnected = true
    }

    Log.d(ServerExecConnection.TAG, "startStopPair..................onConected()")
    onConnected?.invoke(port, this)
}
