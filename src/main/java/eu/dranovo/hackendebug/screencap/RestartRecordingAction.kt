package eu.dranovo.hackendebug.screencap

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class RestartRecordingAction(private val activity: ScreenServerActivity) : () -> Unit {
    override fun invoke() {
        Log.d(
            ScreenServerActivity.TAG,
            "Target probably rotated while recording...trying to restart recording"
        )
        // invoke cannot suspend, so launch is needed; lifecycleScope cancels this coroutine when
        // the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.handleRecording()
        }
    }
}
