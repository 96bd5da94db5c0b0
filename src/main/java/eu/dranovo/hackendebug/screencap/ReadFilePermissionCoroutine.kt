/*
 * Its suspending run only calls the activity's showRecordedVideoThumb method.
 */
package eu.dranovo.hackendebug.screencap

internal class ReadFilePermissionCoroutine(
    private val activity: ScreenServerActivity,
) {
    suspend fun run() {
        activity.showRecordedVideoThumb()
    }
}
