package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Returns the activity's default factory each time; no separate factory is kept.
 */
class OnCreateFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke() = activity.defaultViewModelProviderFactory
        }
