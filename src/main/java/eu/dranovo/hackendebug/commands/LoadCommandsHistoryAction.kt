/*
 * Reads the saved command history once from the data store and applies it to the activity on the
 * main thread.
 */
package eu.dranovo.hackendebug.commands

import eu.dranovo.hackendebug.prefs.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class LoadCommandsHistoryAction(
    private val activity: ShellActivity,
) {
    suspend fun execute() {
        val commandsHistoryFlow: Flow<Set<String>> = CommandsHistoryFlow(activity.dataStore.data)

        // first() takes only the current snapshot and then stops collecting, so later data store
        // changes are not applied.
        val savedCommands: Set<String> = commandsHistoryFlow.first()


        // The update touches views and the adapter, so it runs on Main.
        withContext(Dispatchers.Main) {
            CommandsHistoryUpdate(savedCommands, activity).execute()
        }
    }

}
