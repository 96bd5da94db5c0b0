/*
 * Preference edit that puts the new ip:port first, appends the stored history, drops one entry
 * past the limit, writes the set back and logs each entry.
 */
package eu.dranovo.hackendebug

import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences

class SaveConnectionEdit(private val ip: String, private val port: String) {
    operator fun invoke(preferences: MutablePreferences) {
        val previousItemsSet = mutableSetOf<String>()
        // add new connection
        previousItemsSet.add("$ip:$port")

        // add history
        preferences[MainActivity.KEY_SAVED_IPS_N_PORTS]?.let { previousItemsSet.addAll(it) }

        // keep the history within the limit, dropping the oldest entry
        if (previousItemsSet.size > MainActivity.MAX_LAST_CONNECTION_COUNT_TO_SAVE_FOR_RECONNECT) {
            // mutableSetOf keeps insertion order, so last() is the oldest stored entry, and a
            // repeated new entry stays first.
            val oldestIp = previousItemsSet.last()
            previousItemsSet.remove(oldestIp)
        }

        preferences[MainActivity.KEY_SAVED_IPS_N_PORTS] = previousItemsSet

        preferences[MainActivity.KEY_SAVED_IPS_N_PORTS]?.forEach {
            Log.d(MainActivity.TAG, "saved connection=$it")
        }
    }
}
