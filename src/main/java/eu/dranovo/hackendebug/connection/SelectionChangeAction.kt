/*
 * Binds a fixed text to a selection callback, calling onSelectionChange(text) on every invoke.
 */
package eu.dranovo.hackendebug.connection

class SelectionChangeAction(
    private val onSelectionChange: (String) -> Unit,
    private val text: String
) : () -> Unit {
    override fun invoke() {
        onSelectionChange(text)
    }

}
