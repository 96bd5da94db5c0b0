/*
 * Delegates directly to handleRecording, suspending the caller until that call completes.
 */
package eu.dranovo.hackendebug.screencap

internal suspend fun ScreenServerActivity.videoWritePermissionGranted() {
    handleRecording()
}
