/*
 * Sets butRecord to the start drawable; toggleRecording calls it on Dispatchers.Main.
 */
package eu.dranovo.hackendebug.screencap

internal fun showStartRecordingIcon(activity: ScreenMirrorActivity) {
    activity.butRecord.setImageDrawable(activity.startRecordingDrawable)
}
