/*
 * Stores the given video width and height in the activity's fields.
 */
package eu.dranovo.hackendebug.screencap

fun ScreenMirrorActivity.updateVideoSize(videoWidth: Int, videoHeight: Int) {
    this.videoWidth = videoWidth
    this.videoHeight = videoHeight
}
