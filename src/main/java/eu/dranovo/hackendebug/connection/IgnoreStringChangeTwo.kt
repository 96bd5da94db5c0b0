/*
 * String callback whose invoke drops the given value and has no effect.
 */
package eu.dranovo.hackendebug.connection

object IgnoreStringChangeTwo : (String) -> Unit {
    override fun invoke(state: String) {
    }
}
