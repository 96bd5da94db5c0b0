/*
 * Function object returning the activity's ViewModelStore, read on each call.
 */
package eu.dranovo.hackendebug

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
