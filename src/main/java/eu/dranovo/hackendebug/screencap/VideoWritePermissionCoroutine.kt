/*
 * Its suspending run only calls the activity's handleRecording method.
 */
package eu.dranovo.hackendebug.screencap

internal class VideoWritePermissionCoroutine(
    private val activity: ScreenServerActivity,
) {
    suspend fun run() {
        activity.handleRecording()
    }
}
