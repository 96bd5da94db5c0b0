/*
 * Makes sure a device's server connection runs when asked, then queues package-list and icon
 * requests on it. Start is launched in an IO coroutine on the manager's scope, so this returns
 * before the connection is up. The callbacks only decide whether each request is queued; they are
 * never invoked here.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun startDeviceConnection(
    startConnectionIfNotRunning: Boolean, con: ServerExecConnection,
    device: AndroidDevice, manager: TargetConnectionsManager,
    onPackageInfo: ((targetPackages: List<TargetPackageInfo>?) -> Unit)?,
    onIcon: ((icon: Bitmap) -> Unit)?, packageName: String?
) {
    // Check if the connection is already running
    if (startConnectionIfNotRunning) {
        // Running and connected means the existing connection is reused without a restart.
        if (con.isRunning() && con.isConnected()) {
            // The connection is already running
            Log.d(
                TargetConnectionsManager.TAG,
                "Connection already running on ${con.port} for $device"
            )
            // we can use existing connection
        } else {
            if (con.isRunning() && !con.isConnected()) {
                // Connection is there but not connected. Retry connect
                Log.d(TargetConnectionsManager.TAG, "restarting connection")
                // A running but disconnected connection is stopped so that the launch below starts
                // it over.
                con.stop()
                // we will restart connection
            }

            Log.d(
                TargetConnectionsManager.TAG, "starting connection for(isRunning=" +
                        "${con.isRunning()} vs isConnected=${con.isConnected()} $device"
            )

            // Connect in new coroutine on the IO dispatcher.
            manager.scope.launch(Dispatchers.IO) {
                startConnection(con)
            }
            // This logs the launch, not a finished start.
            Log.d(TargetConnectionsManager.TAG, "Connection started (coroutine) for $device")
        }
    }

    if (onPackageInfo != null) {
        // The queued command launches the request in its own IO coroutine.
        con.enqueueCommand {
            manager.scope.launch(Dispatchers.IO) { con.requestPackageInfo() }
        }
    }

    if (onIcon != null) {
        // A null or blank name only logs an error, and no icon request is queued.
        if (packageName.isNullOrBlank()) {
            Log.e(TargetConnectionsManager.TAG, "Cannot request icon because package name was not provided")
        } else {
            con.enqueueCommand {
                manager.scope.launch(Dispatchers.IO) { con.requestIcon(packageName) }
            }
        }
    }
}
