package eu.dranovo.hackendebug.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's Preferences DataStore: saved addresses and command histories. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

@JvmName("dataStoreOf")
fun Context.getDataStore(): DataStore<Preferences> = dataStore
