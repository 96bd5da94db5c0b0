/*
 * Starts the given connection and, once start returns without throwing, logs a debug line naming
 * the device.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection

internal suspend fun TargetConnectionsManager.startConnection(connection: ServerExecConnection, device: AndroidDevice) {
    connection.start()
    Log.d(TargetConnectionsManager.TAG, "Connection started for $device")
}
