/*
 * Clears the control-connection and running flags once the stream receiver stops.
 */
package eu.dranovo.hackendebug.utils

internal suspend fun ServerExecConnection2.markControlStopped() {
    controlSocketConnected = false
    running = false
}
