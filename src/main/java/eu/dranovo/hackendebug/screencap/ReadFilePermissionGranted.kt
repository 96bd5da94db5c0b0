/*
 * Delegates directly to showRecordedVideoThumb, suspending the caller until that call completes.
 */
package eu.dranovo.hackendebug.screencap

internal suspend fun ScreenServerActivity.readFilePermissionGranted() {
    showRecordedVideoThumb()
}
