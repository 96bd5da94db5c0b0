/*
 * Supplies a function that ignores its argument and always returns null.
 */
package eu.dranovo.hackendebug.projects

object ProjectItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
