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
    val isLoading: Boolean = false
)
