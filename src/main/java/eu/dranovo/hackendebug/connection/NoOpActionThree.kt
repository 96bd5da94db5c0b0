/*
 * Singleton action with an empty invoke, usable where a callback is required.
 */
package eu.dranovo.hackendebug.connection

object NoOpActionThree : () -> Unit {
    override fun invoke() {}
}
