/*
 * Sends fixed strings through the two argument-change callbacks. The second argument gets a local
 * abstract socket spec and the first a TCP spec.
 */
package eu.dranovo.hackendebug.connection

/** Fill local/remote fields with preset values. */
internal class ForwardDialogSetLocalRemoteDefaults(
    private val onLocalRemoteSecondArgChanged: (String) -> Unit,
    private val onLocalRemoteFirstArgChanged: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onLocalRemoteSecondArgChanged("localabstract:/adb-hub")
        onLocalRemoteFirstArgChanged("tcp:4444")
    }
}
