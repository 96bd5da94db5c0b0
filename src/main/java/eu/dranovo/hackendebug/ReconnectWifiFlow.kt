/*
 * On each collection, collects the preferences upstream and re-emits every snapshot's
 * saved-connection set through ReconnectWifiCollector.
 */
package eu.dranovo.hackendebug

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReconnectWifiFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(ReconnectWifiCollector(collector))
    }
}
