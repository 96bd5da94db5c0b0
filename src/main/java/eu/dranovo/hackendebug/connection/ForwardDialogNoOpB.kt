/*
 * A callback with an empty body that behaves the same as the other empty callback.
 */
package eu.dranovo.hackendebug.connection

internal class ForwardDialogNoOpB : () -> Unit {
    override fun invoke() {}
}
