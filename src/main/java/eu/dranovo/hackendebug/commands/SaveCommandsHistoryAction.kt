/*
 * Writes a snapshot of the activity's command history into a preferences edit, replacing the set
 * stored under the saved-commands key.
 */
package eu.dranovo.hackendebug.commands

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCommandsHistoryAction(
    private val activity: ShellActivity,
) {
    suspend fun execute(preferences: MutablePreferences) {
        preferences[ShellActivity.KEY_SAVED_COMMANDS] =
            activity.commandsHistory.toSet()
    }
}
