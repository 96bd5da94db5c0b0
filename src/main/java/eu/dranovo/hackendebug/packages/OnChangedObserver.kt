package eu.dranovo.hackendebug.packages

import androidx.lifecycle.Observer

/**
 * Wraps a plain lambda as a LiveData Observer.
 */
class OnChangedObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        return function.invoke(value)
    }

    // Observers wrapping the same function are equal, so they can be removed again
    override fun equals(other: Any?): Boolean =
        other is OnChangedObserver<*> && function == other.function

    /**
     * Hashes only the wrapped function, so it stays consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
