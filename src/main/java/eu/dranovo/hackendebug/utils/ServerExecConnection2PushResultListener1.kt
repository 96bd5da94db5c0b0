/*
 * Receives the result of an ADB push and only writes it to the debug log.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient

class ServerExecConnection2PushResultListener1: AdbClient.AdbResultListener {
    override fun onAdbResult(result: String?) {
        Log.d(ServerExecConnection2.TAG, "push result: "+result)
    }
}
