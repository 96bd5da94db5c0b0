/*
 * Writes each ADB command result string, null included, to the debug log under the view model's
 * tag.
 */
package unnamed

import android.util.Log

import eu.dranovo.hackendebug.adb.AdbClient

class AdbReverseCallback : AdbClient.AdbResultListener {
    override fun onAdbResult(result: String?) {
        Log.d(ScreenServerViewModel.TAG, "reverse result: " + result)
    }
}
