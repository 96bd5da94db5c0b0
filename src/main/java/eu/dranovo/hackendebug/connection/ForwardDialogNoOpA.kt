/*
 * Ignores every call, so invoking it has no effect.
 */
package eu.dranovo.hackendebug.connection

/** Empty callback. */
internal class ForwardDialogNoOpA : () -> Unit {
    override fun invoke() {}
}
