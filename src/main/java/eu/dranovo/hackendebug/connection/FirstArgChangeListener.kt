/*
 * Passes each new first local/remote argument string straight to the dialog model's
 * onLocalRemoteFirstArgChanged, with no checks or trimming.
 */
package eu.dranovo.hackendebug.connection

class FirstArgChangeListener(private val dialog: ForwardDialog) : (String) -> Unit {
    override fun invoke(localRemoteFirstArg: String) {
        dialog.forwardReverseModel.onLocalRemoteFirstArgChanged(localRemoteFirstArg)
    }
}
