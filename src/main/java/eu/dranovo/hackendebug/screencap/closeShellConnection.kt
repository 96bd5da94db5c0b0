/*
 * Disconnects the given shell connection if present and logs it, then clears the receiver's
 * shellConnection.
 */
package eu.dranovo.hackendebug.screencap

import android.util.Log
import eu.dranovo.hackendebug.adb.ShellConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TargetConnection.closeShellConnection(connection: ShellConnection?) {
    connection?.disconnect()
    Log.d(TAG, "Closed shell connection $connection")
    // The field is cleared on the main dispatcher even when a null connection was passed.
    withContext(Dispatchers.Main) {
        this@closeShellConnection.shellConnection = null
    }
}
