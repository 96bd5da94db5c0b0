/*
 * Restores the saved raw ADB flag into the activity field, the switch and the toolbar title, then
 * wires up and styles the switch.
 */
package eu.dranovo.hackendebug.commands

import android.widget.Switch

internal class ApplyRawAdbState(
    private val activity: ShellActivity,
    private val isEnabledInPrefs: Boolean,
    private val rawAdbSwitch: Switch,
) {
    suspend fun execute() {
        activity.rawAdbEnabled = isEnabledInPrefs
        rawAdbSwitch.isChecked = isEnabledInPrefs
        activity.updateToolbarTitle(isEnabledInPrefs)

        // The listener is attached only after isChecked is set, so restoring the saved value does
        // not call the change handler.
        rawAdbSwitch.setOnCheckedChangeListener { _, isChecked ->
            activity.handleRawAdbSwitchChanged(isChecked)
        }
        activity.applyStyle(rawAdbSwitch)
    }
}
