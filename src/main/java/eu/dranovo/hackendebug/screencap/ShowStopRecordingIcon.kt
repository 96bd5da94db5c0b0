/*
 * Sets butRecord to the stop drawable once toggleRecording has started the recorder.
 */
package eu.dranovo.hackendebug.screencap

internal fun showStopRecordingIcon(activity: ScreenMirrorActivity) {
    activity.butRecord.setImageDrawable(activity.stopRecordingDrawable)
}
