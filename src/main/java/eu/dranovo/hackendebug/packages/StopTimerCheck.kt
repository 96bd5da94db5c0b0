/*
 * Returns the current value of a shared, externally mutable boolean flag.
 */
package eu.dranovo.hackendebug.packages

import kotlin.jvm.internal.Ref

internal class StopTimerCheck(
    private val stopTimer: Ref.BooleanRef
) : () -> Boolean {
    override fun invoke(): Boolean = stopTimer.element
}
