package eu.dranovo.hackendebug.ads

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic

/**
 * Counts the critical operations currently running in the process.
 */
object CriticalOperationTracker {

    private val activeOperationCount = AtomicInteger(0)
    /**
     * Call this before starting a critical operation. <br>
     * Into the invoked method add the end() call in a finally block
     */
    @JvmStatic
    fun begin() {
        activeOperationCount.incrementAndGet()
    }

    /**
     * Call only within a method that was invoked with begin() call before!
     */
    @JvmStatic
    fun end() {
        // Clamps at zero, so an unmatched end() cannot push the count negative and hide a later
        // begin() from isActive().
        activeOperationCount.updateAndGet { count ->  (count - 1).coerceAtLeast(0)}
    }

    /**
     * True while at least one critical operation is running
     */
    @JvmStatic
    fun isActive() = activeOperationCount.get() > 0
}
