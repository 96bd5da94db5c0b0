package eu.dranovo.hackendebug.adb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the AdbShellViewModel with its repository (AdbShellActivity's `by viewModels`).
 */
class AdbShellViewModelFactory(private val repository: AdbShellRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AdbShellViewModel(repository) as T
    }
}
