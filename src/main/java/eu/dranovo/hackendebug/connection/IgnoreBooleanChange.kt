/*
 * Boolean callback that discards its argument and does nothing when invoked.
 */
package eu.dranovo.hackendebug.connection

object IgnoreBooleanChange : (Boolean) -> Unit {
    override fun invoke(state: Boolean) {
    }
}
