/*
 * Acts as a no-argument function: invoking it logs, then launches handleRecording() in the
 * activity's lifecycleScope and returns without waiting for the recording to restart.
 */
package eu.dranovo.hackendebug.screencap

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RestartRecordingOnRotation(private val activity: ScreenServerActivity) : () -> Unit {
    override fun invoke() {
        restart()
    }

    fun restart() {
        Log.d(ScreenServerActivity.TAG, "Target probably rotated while recording...trying to restart recording")

        // lifecycleScope cancels this job once the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.handleRecording()
        }
    }
}
