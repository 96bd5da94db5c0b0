package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Models share the activity's store and are cleared only when it finishes.
 */
class OnCreateStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
            override fun invoke() = activity.viewModelStore
        }
