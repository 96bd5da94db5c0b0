/*
 * Starts the server executable on the target and runs the stream receiver on an IO coroutine,
 * while this call blocks logging shell output until the server ends.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun ServerExecConnection2.launchServer() {
    Log.d(ServerExecConnection2.TAG, "trying to launch server on target...$shellConnection")
    shellConnection?.disconnect()
    // A null launch result returns at once, with no flags set and no receiver started.
    this.shellConnection = tryLaunchTargetServer(this.context, adbClient, device) ?: return

    withContext(Dispatchers.Main) {
        markServerLaunched()
    }

    scope.launch(Dispatchers.IO) {
        receiveOutput()
    }

    Log.d(ServerExecConnection2.TAG, "Reading server output")
    shellConnection?.read(logServerOutput)

    this.shellConnection = null
    withContext(Dispatchers.Main) {
        markServerFinished()
    }
}
