/*
 * Builds a ScreenServerViewModel for a ViewModelProvider from the stored Application and a device
 * that may be null.
 */
import android.app.Application
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.dranovo.hackendebug.adb.AndroidDevice

class ScreenServerViewModelFactory(
    val application: Application,
    val device: AndroidDevice?
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and builds a ScreenServerViewModel, cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        Log.d("SSVFactory", "creating ViewModel")

        return ScreenServerViewModel(application, device) as T
    }

}
