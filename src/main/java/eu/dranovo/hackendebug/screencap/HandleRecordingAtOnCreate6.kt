/*
 * Suspending extension on ScreenServerActivity that only awaits handleRecording and returns its
 * result.
 */
package eu.dranovo.hackendebug.screencap

internal suspend fun ScreenServerActivity.handleRecordingAtOnCreate6() = handleRecording()
