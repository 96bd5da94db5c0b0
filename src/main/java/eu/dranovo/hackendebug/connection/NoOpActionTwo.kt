/*
 * No-op parameterless action; calling invoke returns immediately without doing anything.
 */
package eu.dranovo.hackendebug.connection

object NoOpActionTwo : () -> Unit {
    override fun invoke() {}
}
