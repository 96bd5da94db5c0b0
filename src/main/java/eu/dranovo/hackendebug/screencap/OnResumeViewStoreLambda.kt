/*
 * Returns the given activity's ViewModelStore, looked up freshly each time this function object is
 * invoked.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class OnResumeViewStoreLambda(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
