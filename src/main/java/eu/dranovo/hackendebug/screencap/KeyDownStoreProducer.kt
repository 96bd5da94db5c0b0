package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Store comes from the activity, so lookups return models already held there.
 */
class KeyDownStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
            override fun invoke() = activity.viewModelStore
        }
