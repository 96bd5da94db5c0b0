/*
 * Logs that the output format changed, then runs the callback at once on the caller's coroutine.
 */
package unnamed

import android.util.Log

internal suspend fun ScreenServerViewModel.logMediaFormatChanged(onChanged: () -> Unit) {
    Log.d(ScreenServerViewModel.TAG, "Target output format changed while recording")
    onChanged()
}
