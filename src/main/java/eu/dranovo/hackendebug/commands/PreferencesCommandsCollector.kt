/*
 * Pulls the saved commands set out of each preferences value and forwards it to the wrapped
 * collector.
 */
package eu.dranovo.hackendebug.commands

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferencesCommandsCollector<T>(
    private val unsafeFlow: FlowCollector<Set<String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing saved commands map to an empty set
        val commands = value[ShellActivity.KEY_SAVED_COMMANDS] ?: LinkedHashSet()
        // Downstream collectors always get a non-null set, which may be empty.
        unsafeFlow.emit(commands)
    }
}
