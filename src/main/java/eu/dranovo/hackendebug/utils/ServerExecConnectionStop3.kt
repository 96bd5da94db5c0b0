/*
 * Tears down a ServerExecConnection: the control socket and then the data socket each get linger
 * disabled, both directions shut down and a close, and the shell connection is disconnected and
 * cleared. Each step sits in its own try block, so a failure on one socket does not stop the rest.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

class ServerExecConnectionStop3(private val connection: ServerExecConnection) {
    operator fun invoke(): Int {
        try {
            // setSoLinger(false, 0) turns linger off, so close returns without waiting on unsent
            // data; errors, such as on an already closed socket, are ignored.
            connection.controlSocket?.setSoLinger(false, 0)
        } catch (e: Exception) {
        }
        try {
            connection.controlSocket?.shutdownInput()
        } catch (e: Exception) {
        }
        try {
            connection.controlSocket?.shutdownOutput()
        } catch (e: Exception) {
        }
        try {
            connection.controlSocket?.close()
            Log.d(ServerExecConnection.TAG, "control socket closed")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            connection.dataSocket?.setSoLinger(false, 0)
        } catch (e: Exception) {
        }
        try {
            connection.dataSocket?.shutdownInput()
        } catch (e: Exception) {
        }
        try {
            connection.dataSocket?.shutdownOutput()
        } catch (e: Exception) {
        }
        try {
            connection.dataSocket?.close()
        } catch (e: Exception) {
        }
        try {
            Log.d(ServerExecConnection.TAG, "control socket closed")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d(ServerExecConnection.TAG, "trying to disconnect shell connection "+ connection.shellConnection)

        try {
            connection.shellConnection?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        connection.shellConnection = null

        // Returns Log.d's int result.
        return Log.d(ServerExecConnection.TAG, "Stopped and closed")
    }
}
