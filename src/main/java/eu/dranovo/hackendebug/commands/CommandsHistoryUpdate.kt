/*
 * Replaces the activity's command history with a loaded set, then refreshes the adapter and the
 * autocomplete suggestions.
 */
package eu.dranovo.hackendebug.commands

import android.os.Build

internal class CommandsHistoryUpdate(
    private val commands: Set<String>,
    private val activity: ShellActivity,
) {
    suspend fun execute() {
        // An empty set leaves the current history as it is, so a missing saved key never clears
        // the commands.
        if (commands.isNotEmpty()) {
            activity.commandsHistory.clear()
            activity.commandsHistory.addAll(commands)
            activity.commandsHistoryAdapter.notifyDataSetChanged()
            // refreshAutoCompleteResults is only available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.binding.etShellCmd.refreshAutoCompleteResults()
            }
        }
    }
}
