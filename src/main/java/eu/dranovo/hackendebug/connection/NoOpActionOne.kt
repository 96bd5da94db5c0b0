/*
 * Empty () -> Unit singleton; invoking it has no effect at all.
 */
package eu.dranovo.hackendebug.connection

object NoOpActionOne : () -> Unit {
    override fun invoke() {}
}
