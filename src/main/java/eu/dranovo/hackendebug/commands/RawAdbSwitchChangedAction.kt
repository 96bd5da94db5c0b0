/*
 * Saves the raw ADB switch state and, when the switch is turned off, broadcasts the stop action of
 * RawAdbCommandsService.
 */
package eu.dranovo.hackendebug.commands

import android.content.Intent

internal class RawAdbSwitchChangedAction(
    private val activity: ShellActivity,
    private val isChecked: Boolean,
) {
    suspend fun execute() {
        activity.saveRawAdbEnabled(isChecked)

        if (!isChecked) {
            val stopIntent = Intent(RawAdbCommandsService.ACTION_STOP).apply {
                // setPackage limits delivery to receivers in this app's own package.
                setPackage(activity.packageName)
            }
            activity.sendBroadcast(stopIntent)
        }
    }
}
