/*
 * Returns the activity's ViewModel store, fetched from the activity at each invocation.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

public class OnResumeStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {
        override fun invoke() = activity.viewModelStore
    }
