/*
 * Sets the requested orientation back to the activity's stored originalOrientation, printing and
 * swallowing any Exception.
 */
package eu.dranovo.hackendebug.screencap

internal fun restoreOriginalOrientation(activity: ScreenMirrorActivity) {
    try {
        activity.requestedOrientation = activity.originalOrientation
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
