/*
 * Sets the launched flag and logs that the target server started.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

internal suspend fun ServerExecConnection2.markServerLaunched() {
    Log.d(ServerExecConnection2.TAG, "Server launched on target")
    serverLaunched = true
}
