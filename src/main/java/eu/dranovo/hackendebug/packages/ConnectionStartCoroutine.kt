/*
 * Starts a connection and logs it under the manager's tag.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection

suspend fun startConnection(connection: ServerExecConnection, device: AndroidDevice) {
    // The log line below runs only if start returns normally.
    connection.start()
    Log.d(TargetConnectionsManager.TAG, "Connection started for $device")
}
