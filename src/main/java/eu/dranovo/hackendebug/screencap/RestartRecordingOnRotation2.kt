/*
 * Acts as a no-argument function that logs, then launches handleRecording() in the activity's
 * lifecycleScope; restart() is private, so invoke() is the only way to trigger it.
 */
package eu.dranovo.hackendebug.screencap

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RestartRecordingOnRotation2(private val activity: ScreenServerActivity) : () -> Unit {
    override fun invoke() {
        restart()
    }

    private fun restart() {
        Log.d(ScreenServerActivity.TAG, "Target probably rotated while recording...trying to restart recording")

        // invoke() returns before the recording restarts, and the job is cancelled if the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            activity.handleRecording()
        }
    }

}
