package eu.dranovo.hackendebug.utils

import android.util.Log

// Runs all queued commands, then marks the control connection as established
private suspend fun ServerExecConnection2.onTargetConnected(port: Int) {
    // Runs every queued command before the port and connected flag are set, so onConnected fires
    // after the queue is empty.
    while (commands.peek() != null) {
        Log.d(ServerExecConnection2.TAG, ">>>Processing enqueued commands...")
        commands.poll()?.invoke()
        Log.d(ServerExecConnection2.TAG, "<<<Processed enqueued commands...")
    }
    this.port = port
    controlSocketConnected = true
    this.onConnected?.invoke(port, this)
}
