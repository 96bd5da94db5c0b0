/*
 * Singleton provider that builds a new ForwardReverseModelFactory on every call, wired to a new
 * ForwardReverseRepository backed by a new LocalAdbCommandProcessor.
 */
package eu.dranovo.hackendebug.connection

import androidx.lifecycle.ViewModelProvider

object ForwardReverseModelFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        ForwardReverseModelFactory(
            ForwardReverseRepository(
                LocalAdbCommandProcessor()
            )
        )
}
