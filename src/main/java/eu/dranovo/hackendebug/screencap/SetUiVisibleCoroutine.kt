/*
 * Its suspending run only calls showRecordedVideoThumb on the given activity.
 */
package eu.dranovo.hackendebug.screencap

internal class SetUiVisibleCoroutine(
    private val activity: ScreenServerActivity,
) {
    suspend fun run() {
        activity.showRecordedVideoThumb()
    }
}
