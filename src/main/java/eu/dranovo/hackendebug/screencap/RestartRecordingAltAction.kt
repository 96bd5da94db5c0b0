package eu.dranovo.hackendebug.screencap

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class RestartRecordingAltAction(private val activity: ScreenServerActivity) : () -> Unit {
    override fun invoke() {
        Log.d(
            ScreenServerActivity.TAG,
            "Target probably rotated while recording...trying to restart recording"
        )
        // A plain invoke cannot call a suspend function; launching in lifecycleScope ends the work
        // with the activity's lifecycle.
        activity.lifecycleScope.launch {
            activity.handleRecording()
        }
    }
}
