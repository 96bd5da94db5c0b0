/*
 * Pins the activity's requested orientation to SCREEN_ORIENTATION_LOCKED, printing and swallowing
 * any Exception so callers never see it.
 */
package eu.dranovo.hackendebug.screencap

import android.content.pm.ActivityInfo

internal fun lockRequestedOrientation(activity: ScreenMirrorActivity) {
    try {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
