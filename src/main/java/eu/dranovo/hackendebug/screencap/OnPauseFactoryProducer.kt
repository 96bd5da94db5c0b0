package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Fetches the activity's default factory whenever invoked; holds no factory itself.
 */
class OnPauseFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke() = activity.defaultViewModelProviderFactory
        }
