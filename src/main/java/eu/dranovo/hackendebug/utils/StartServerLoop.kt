/*
 * Runs the target server on an IO coroutine of the connection's scope, while a second coroutine
 * receives the socket stream. The flags serverLaunched and controlSocketConnected, guarded by the
 * mutex, track each side, and whichever side ends last sets running to false.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Launches the server executable on the target device, starts receiving its stream
 * and reads the server output until the executable finishes.
 */
internal suspend fun startServerLoop(connection: ServerExecConnection): Job {
    connection.keepRunning = true
    return connection.scope.launch(Dispatchers.IO) {

    Log.d(ServerExecConnection.TAG, "trying to launch server on target..." + connection.shellConnection)

    // Drops any shell connection left from an earlier launch before starting a new one.
    connection.shellConnection?.disconnect()

    val shellConnection =
        connection.tryLaunchTargetServer(connection.context, connection.adbClient, connection.device, connection.socketName) ?: return@launch

    connection.shellConnection = shellConnection

    withContext(Dispatchers.Main) {
        Log.d(ServerExecConnection.TAG, "Server launched on target")
        connection.mutex.withLock {
            connection.serverLaunched = true
        }
    }

    // Launched in connection.scope, so it is not a child of the returned job and is not awaited
    // here.
    connection.scope.launch(Dispatchers.IO) {
        connection.startReceivingStream(connection.adbClient, connection.device, connection.socketName)

        connection.mutex.withLock {
            connection.controlSocketConnected = false

            // If the server already exited, this side clears running; otherwise the server side
            // does it when it finishes.
            if (!connection.serverLaunched) {
                connection.running = false
                Log.d(ServerExecConnection.TAG, "Stopped running now controlSocket")
            }
        }

        Log.d(ServerExecConnection.TAG, "finished receiving stream")
    }

    Log.d(ServerExecConnection.TAG, "Reading server output: ${connection.shellConnection}")

    // Code after this runs only once read returns.
    connection.shellConnection?.read {
        Log.d(ServerExecConnection.TAG, "sever>>>>>" + it)
    }


    connection.shellConnection = null

    connection.mutex.withLock {
        connection.serverLaunched = false
        // The same check from the server side: running clears only if the control socket is also
        // down.
        if (!connection.controlSocketConnected) {
            connection.running = false
            Log.d(ServerExecConnection.TAG, "Stopped running now serverLaunched")
        }
    }

    Log.d(ServerExecConnection.TAG, "Target server executable finished")
    }
}
