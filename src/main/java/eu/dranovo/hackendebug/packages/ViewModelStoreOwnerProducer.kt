/*
 * Forwards every call to the wrapped producer and returns whichever owner it yields at that
 * moment.
 */
package eu.dranovo.hackendebug.packages

import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer.invoke()
    }
}
