/*
 * Returns the activity's default ViewModel factory, read afresh from the activity on each
 * invocation.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

public class OnResumeFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
        override fun invoke() = activity.defaultViewModelProviderFactory
    }
