/*
 * Flips the recorder between running and stopped, switching to the main dispatcher for orientation
 * and button-icon changes while recorder calls stay on the caller's context.
 */
package eu.dranovo.hackendebug.screencap

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleRecording(activity: ScreenMirrorActivity) {
    Log.d("Recorderx", "stop button")
    // When stopping, the icon goes back to start before the original orientation is restored.
    if (activity.recorder.isRecording()) {
        activity.recorder.stop()
        withContext(Dispatchers.Main) {
            showStartRecordingIcon(activity)
        }
        withContext(Dispatchers.Main) {
            restoreOriginalOrientation(activity)
        }
    } else {
        withContext(Dispatchers.Main) {
            lockRequestedOrientation(activity)
        }
        activity.recorder.start()

        val initialVideoFormat = activity.initialVideoFormat
        // Tracks are added only when an initial video format is known, and track errors are routed
        // to activity.onRecordingError.
        if (initialVideoFormat != null) {
            activity.recorder.addTracks(
                initialVideoFormat,
                activity.initialAudioFormat,
                RecordingErrorReference(activity)
            )
        }
        activity.targetConnection.sendRecorderStarted()
        withContext(Dispatchers.Main) {
            showStopRecordingIcon(activity)
        }
    }
}
