/*
 * String callback that ignores its argument, for slots needing a (String) -> Unit.
 */
package eu.dranovo.hackendebug.connection

object IgnoreStringChangeOne : (String) -> Unit {
    override fun invoke(state: String) {
    }
}
