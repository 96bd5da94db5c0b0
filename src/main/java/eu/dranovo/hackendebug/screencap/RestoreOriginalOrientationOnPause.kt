/*
 * Has the same body as restoreOriginalOrientation: it reapplies originalOrientation, printing and
 * discarding any Exception thrown.
 */
package eu.dranovo.hackendebug.screencap

internal fun restoreOriginalOrientationOnPause(activity: ScreenMirrorActivity) {
    try {
        activity.requestedOrientation = activity.originalOrientation
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
