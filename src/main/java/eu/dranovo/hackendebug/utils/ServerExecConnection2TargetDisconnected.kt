/*
 * Resets the stored port to -1, then reports the old port to listeners.
 */
package eu.dranovo.hackendebug.utils

private suspend fun ServerExecConnection2.onTargetDisconnected(port: Int) {
    this.port = -1
    this.onDisconnected?.invoke(port)
}
