/*
 * Turns a flow of preferences into a flow of saved command sets by passing each preferences value
 * through PreferencesCommandsCollector.
 */
package eu.dranovo.hackendebug.commands

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommandsHistoryFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(PreferencesCommandsCollector<Set<String>>(collector))
    }

}
