/*
 * Launches the POST_NOTIFICATIONS request through MainActivity's launcher without first checking
 * whether the permission is already granted.
 */
package eu.dranovo.hackendebug

import android.Manifest
import android.util.Log

/** Triggers the system notification permission request immediately. */
internal fun MainActivity.triggerAggressiveNotificationPermissionRequest() {
    Log.d(MainActivity.TAG, "Triggering permission request (Aggressive)")
    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}
