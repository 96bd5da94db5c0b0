/*
 * Returns the activity's ViewModelStore on each call, reading it when invoked rather than when
 * constructed.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore =
        activity.viewModelStore
}
