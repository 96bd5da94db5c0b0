/*
 * Logs the ADB result of launching the screen server, with a null result shown as the text "null".
 */
package unnamed

import android.util.Log

import eu.dranovo.hackendebug.adb.AdbClient

class LaunchScreenrecordServerCallback : AdbClient.AdbResultListener {
    override fun onAdbResult(result: String?) {
        Log.d(ScreenServerViewModel.TAG, "launch sreen server result: " + result)
    }
}
