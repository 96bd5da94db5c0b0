package eu.dranovo.hackendebug.utils

/**
 * Starts receiving data messages from the server.
 */
internal suspend fun ServerExecConnection.startReceivingData() {
    // Thin wrapper: any suspension or failure comes from startReceivingDataMessages.
    startReceivingDataMessages()
}
