package eu.dranovo.hackendebug.packages

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * Emits Unit after [initialDelay] and then every [period] milliseconds,
 * until the collecting coroutine stops being active or [isCancelled] returns true.
 */
internal fun timer(
    initialDelay: Long,
    isCancelled: () -> Boolean = neverCancelled,
    period: Long
) = flow {
    delay(initialDelay)
    // Checked before every emit, including the first.
    while (currentCoroutineContext().isActive && !isCancelled()) {
        emit(Unit)
        // Emit waits for the collector, so each tick is spaced by period plus collector time.
        delay(period)
    }
}
