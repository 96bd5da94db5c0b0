/*
 * Parameterless action whose invoke does nothing, for any () -> Unit slot.
 */
package eu.dranovo.hackendebug.connection

object NoOpActionFour : () -> Unit {
    override fun invoke() {}
}
