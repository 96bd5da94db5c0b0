/*
 * Tears down the control socket, the data socket and the shell connection, with each step in its
 * own try so that one failure never skips the rest.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

private suspend fun ServerExecConnection.stopConnections(): Int {
    try {
        // With linger off, close returns at once instead of blocking on unsent data.
        controlSocket?.setSoLinger(false, 0)
    } catch (e: Exception) {
    }
    try {
        controlSocket?.shutdownInput()
    } catch (e: Exception) {
    }
    try {
        controlSocket?.shutdownOutput()
    } catch (e: Exception) {
    }
    try {
        controlSocket?.close()
        Log.d(ServerExecConnection.TAG, "control socket closed")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    try {
        this.dataSocket?.setSoLinger(false, 0)
    } catch (e: Exception) {
    }
    try {
        this.dataSocket?.shutdownInput()
    } catch (e: Exception) {
    }
    try {
        this.dataSocket?.shutdownOutput()
    } catch (e: Exception) {
    }
    try {
        this.dataSocket?.close()
    } catch (e: Exception) {
    }

    try {
        Log.d(ServerExecConnection.TAG, "control socket closed")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    Log.d(ServerExecConnection.TAG, "trying to disconnect shell connection $shellConnection")
    try {
       shellConnection?.disconnect()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Dropping the reference makes a repeated stop skip the disconnect.
    shellConnection = null
    // The returned Int is whatever Log.d returns, not a status of the stop.
    return Log.d(ServerExecConnection.TAG, "Stopped and closed")
}
