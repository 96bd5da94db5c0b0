package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Delegates to the activity's default factory, looked up anew on each invoke.
 */
class KeyDownFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke() = activity.defaultViewModelProviderFactory
        }
