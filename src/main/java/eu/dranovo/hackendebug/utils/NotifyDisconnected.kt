package eu.dranovo.hackendebug.utils

/**
 * Sets the port = -1 as marker and notifies
 */
internal fun ServerExecConnection.notifyDisconnected(port: Int) {
    this.port = -1
    // The callback still gets the port that was connected, not -1.
    onDisconnected?.invoke(port)
}
