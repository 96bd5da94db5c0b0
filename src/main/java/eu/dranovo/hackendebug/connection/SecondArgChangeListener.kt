/*
 * Passes each new second local/remote argument string directly to the dialog model's
 * onLocalRemoteSecondArgChanged, without validation.
 */
package eu.dranovo.hackendebug.connection

class SecondArgChangeListener(private val dialog: ForwardDialog) : (String) -> Unit {
    override fun invoke(localRemoteSecondArg: String) {
        dialog.forwardReverseModel.onLocalRemoteSecondArgChanged(localRemoteSecondArg)
    }
}
