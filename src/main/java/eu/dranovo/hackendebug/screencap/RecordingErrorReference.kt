/*
 * Adapts the activity into an (Exception) -> Unit callback that forwards every error to
 * onRecordingError.
 */
package eu.dranovo.hackendebug.screencap

internal class RecordingErrorReference(
    private val activity: ScreenMirrorActivity,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        activity.onRecordingError(error)
    }
}
