/*
 * Launches the target server over ADB and stays until it exits: it replaces any old shell
 * connection, flags serverLaunched on the main thread, receives the stream in a separate IO
 * coroutine, then reads shell output until it ends and clears the flags.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerExecConnection2StartLaunch(private val connection: ServerExecConnection2) {
    suspend operator fun invoke() {

        Log.d(ServerExecConnection2.TAG, "trying to launch server on target..." + connection.shellConnection);

        connection.shellConnection?.disconnect()


        // Returns early, leaving all flags untouched, when the launch yields no shell connection.
        val shellConnection = connection.tryLaunchTargetServer(
            connection.context,
            connection.adbClient,
            connection.device
        ) ?: return

        connection.shellConnection = shellConnection


        withContext(Dispatchers.Main){
            Log.d(ServerExecConnection2.TAG, "Server launched on target")
            connection.serverLaunched = true
        }

        // Runs concurrently with the output read below; when the stream ends it clears the
        // connected and running flags.
        connection.scope.launch(Dispatchers.IO){
            connection.startReceivingStream(connection.adbClient, connection.device)
            withContext(Dispatchers.Main) {
                connection.controlSocketConnected = false
                connection.running = false
            }
            Log.d(ServerExecConnection2.TAG, "finished receiving stream")
        }



        Log.d(ServerExecConnection2.TAG, "Reading server output")
        connection.shellConnection?.read { shellOutput ->
            Log.d(ServerExecConnection2.TAG, ">>>>>$shellOutput")
        }
        connection.shellConnection = null

        withContext(Dispatchers.Main) {
            connection.serverLaunched = false
            connection.running = false

            Log.d(ServerExecConnection2.TAG, "Target server executable finished")
        }
    }
}
