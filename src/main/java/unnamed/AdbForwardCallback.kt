/*
 * Logs the text of an ADB command result, null included, under the view model's tag.
 */
package unnamed

import android.util.Log

import eu.dranovo.hackendebug.adb.AdbClient

class AdbForwardCallback : AdbClient.AdbResultListener {
    override fun onAdbResult(result: String?) {
        Log.d(ScreenServerViewModel.TAG, "reverse result: " + result)
    }
}
