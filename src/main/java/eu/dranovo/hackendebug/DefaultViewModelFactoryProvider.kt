/*
 * A function object that, on each call, reads and returns the activity's default ViewModel factory
 * rather than holding one.
 */
package eu.dranovo.hackendebug

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
