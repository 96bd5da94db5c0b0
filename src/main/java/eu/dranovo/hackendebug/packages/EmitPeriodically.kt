/*
 * Emits Unit into the collector after initialDelay, then once every period milliseconds.
 */
package eu.dranovo.hackendebug.packages

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

suspend fun FlowCollector<Unit>.emitPeriodically(
    initialDelay: Long,
    isCancelled: () -> Boolean,
    period: Long
) {
    delay(initialDelay)
    while(true) {
        // Checked before each emit, so a cancel raised during a delay skips the next tick.
        if (!coroutineContext.isActive || isCancelled()) {
            break
        }
        emit(Unit)
        delay(period)
    }
}
