package eu.dranovo.hackendebug.connection

/** Forwards first adb forward/reverse argument (local in forward mode, remote in reverse). */
internal class ForwardDialogFirstArgChanged(
    private val onLocalRemoteFirstArgChanged: (String) -> Unit
) : (String) -> Unit {
    /**
     * Passes the value on unchanged, empty strings included, with no validation.
     */
    override fun invoke(value: String) {
        onLocalRemoteFirstArgChanged(value)
    }
}
