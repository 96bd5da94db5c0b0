/*
 * Downstream collector that maps each Preferences snapshot to its saved ip:port set, emitting an
 * empty set when the key is absent.
 */
package eu.dranovo.hackendebug

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReconnectWifiCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val ips = value[MainActivity.KEY_SAVED_IPS_N_PORTS] ?: linkedSetOf()
        collector.emit(ips)
    }
}
