package eu.dranovo.hackendebug.connection

/**
 * State of socket management UI
 */
data class ForwardReverseState(
    val forwardSelected: Boolean = true,
    val localRemoteFirstArg: String = "",
    val localRemoteSecondArg: String = "",
    val additionalArgs: String = "",
    val forwardReverseResult: String = "",
    val listResult: String = "",
    val isLoading: Boolean = false,
    // Read by ForwardDialog.createDialogContent only.
    val result: String = "",
    val authorized: Boolean? = true,
    val forwardReverse: Boolean = false,
    val nameLocal: String? = null,
    val nameRemote: String? = null,
    val bluetoothForwardingAvailable: Boolean = false,
    val showResultDialog: Boolean = false
)
