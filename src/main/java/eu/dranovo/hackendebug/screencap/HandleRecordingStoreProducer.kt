package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Uses the activity's own store, so models outlive configuration changes with it.
 */
class HandleRecordingStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
            override fun invoke() = activity.viewModelStore
        }
