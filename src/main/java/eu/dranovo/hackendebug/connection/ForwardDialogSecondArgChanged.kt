package eu.dranovo.hackendebug.connection

/** Forwards second adb forward/reverse argument (remote in forward mode, local in reverse). */
internal class ForwardDialogSecondArgChanged(
    private val onLocalRemoteSecondArgChanged: (String) -> Unit
) : (String) -> Unit {
    /**
     * Passes the value on unchanged, with no trimming or validation.
     */
    override fun invoke(value: String) {
        onLocalRemoteSecondArgChanged(value)
    }
}
