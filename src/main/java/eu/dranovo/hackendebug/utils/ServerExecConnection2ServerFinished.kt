/*
 * Resets the launched and running flags after the target server executable exits.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

internal suspend fun ServerExecConnection2.markServerFinished() {
    serverLaunched = false
    running = false
    Log.d(ServerExecConnection2.TAG, "Target server executable finished")
}
