package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Reads the activity's default factory on every call; nothing is cached here.
 */
class HandleRecordingFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke() = activity.defaultViewModelProviderFactory
        }
