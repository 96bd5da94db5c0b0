/*
 * Relays each change of the forward selection flag to the dialog model's onForwardSelected,
 * passing the value unchanged.
 */
package eu.dranovo.hackendebug.connection

class ForwardSelectedListener(private val dialog: ForwardDialog) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        dialog.forwardReverseModel.onForwardSelected(selected)
    }
}
