/*
 * Hands data-message receiving over to the connection's startReceivingDataMessages.
 */
package eu.dranovo.hackendebug.utils

suspend fun receiveDataMessages(connection: ServerExecConnection) {
    connection.startReceivingDataMessages()

}
