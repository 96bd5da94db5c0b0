/*
 * Forwards each invocation to onFinishedReadingResult on the dialog's forwardReverseModel, looked
 * up at call time.
 */
package eu.dranovo.hackendebug.connection

class FinishedReadingResultAction(private val dialog: ForwardDialog) : () -> Unit {
    override fun invoke() {
        dialog.forwardReverseModel.onFinishedReadingResult()
    }

}
