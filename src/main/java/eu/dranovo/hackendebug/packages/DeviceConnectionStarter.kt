/*
 * Prepares a device's server connection and queues follow-up requests on it. run first optionally
 * brings the connection up. It then enqueues a package-list command when a package callback is
 * set, and an icon command when an icon callback and a non-blank package name are both set. The
 * start is launched on the manager's scope with the IO dispatcher, so commands can be enqueued
 * before the connection is actually up.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import android.util.Log

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection
import eu.dranovo.hackendebug.utils.TargetPackageInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeviceConnectionStarter(
    private val startConnectionIfNotRunning: Boolean,
    private val connection: ServerExecConnection,
    private val device: AndroidDevice,
    private val manager: TargetConnectionsManager,
    private val onPackageInfo: ((List<TargetPackageInfo>) -> Unit)?,
    private val onIcon: ((Bitmap) -> Unit)?,
    private val packageName: String?,
) {
    suspend fun run() {
        connectIfNeeded()
        onPackageInfo?.let { connection.enqueueCommand(ConnectionLaunchLambda(manager, connection)) }
        onIcon?.let {
            // A null, empty or whitespace-only name logs an error and skips only the icon request.
            if (packageName.isNullOrBlank()) {
                Log.e(
                    TargetConnectionsManager.TAG,
                    "Cannot request icon because package name was not provided"
                )
            } else {
                connection.enqueueCommand(ConnectionIconLambda(manager, connection, packageName))
            }
        }
    }

    private suspend fun connectIfNeeded() {
        // With the flag false, the connection is left as it is, even if stopped.
        if (!startConnectionIfNotRunning) return

        if (connection.isRunning() && connection.isConnected()) {
            Log.d(
                TargetConnectionsManager.TAG,
                "Connection already running on ${connection.port} for $device"
            )
            return
        }
        // A running but disconnected connection is stopped so the start below begins afresh, while
        // a stopped one goes straight to start.
        if (connection.isRunning()) {
            if (!connection.isConnected()) {
                // Running but not connected, so stop it before starting again
                Log.d(
                    TargetConnectionsManager.TAG,
                    "restarting connection"
                )
                connection.stop()
            }
        }

        Log.d(
            TargetConnectionsManager.TAG,
            "starting connection for(isRunning=${connection.isRunning()} vs isConnected=${connection.isConnected()} $device"
        )
        manager.scope.launch(Dispatchers.IO) {
            connection.start()
        }
        Log.d(TargetConnectionsManager.TAG, "Connection started (coroutine) for $device")
    }
}
