/*
 * Lets a ViewModelProvider build ScreenServerViewModel instances from an application and an
 * optional device, with the provider calling create when it needs a model.
 */
package unnamed

import android.app.Application
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.dranovo.hackendebug.adb.AndroidDevice

class ScreenServerViewModelFactory(
    val application: Application,
    val device: AndroidDevice?
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        Log.d("SSVFactory", "creating ViewModel")
        // The result is a ScreenServerViewModel whatever modelClass asks for, so callers must
        // request that class.
        @Suppress("UNCHECKED_CAST")
        return ScreenServerViewModel(application, device) as T
    }
}
