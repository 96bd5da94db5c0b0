package eu.dranovo.hackendebug.connection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds ForwardReverseModel around the given repository. */
class ForwardReverseModelFactory(private val repository: ForwardReverseRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ForwardReverseModel(repository) as T
}
