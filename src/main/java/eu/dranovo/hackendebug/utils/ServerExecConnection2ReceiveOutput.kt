/*
 * Runs the stream receiver for the device until it returns, then clears the control flags on the
 * main dispatcher.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ServerExecConnection2.receiveOutput() {
    startReceivingStream(adbClient, device)
    withContext(Dispatchers.Main) {
        markControlStopped()
    }
    Log.d(ServerExecConnection2.TAG, "finished receiving stream")
}
