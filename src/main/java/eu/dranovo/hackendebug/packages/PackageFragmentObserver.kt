/*
 * Adapts a function that takes a nullable AndroidDevice into a LiveData observer, forwarding each
 * change to it. Equality and hash follow the wrapped function, so two wrappers around the same
 * function count as the same observer.
 */
package eu.dranovo.hackendebug.packages

import androidx.lifecycle.Observer
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a function to a LiveData Observer
 */
internal class PackageFragmentObserver(private val function: (AndroidDevice?) -> Unit) :
    Observer<AndroidDevice?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: AndroidDevice?) = function(value)
    override fun equals(other: Any?): Boolean {
        // This matches any Observer that is also a FunctionAdapter, not only this class.
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
