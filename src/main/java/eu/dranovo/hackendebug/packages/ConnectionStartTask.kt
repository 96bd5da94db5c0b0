/*
 * Runs start on the wrapped connection from a suspending call.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection

internal class ConnectionStartTask(private val con: ServerExecConnection) {
    suspend fun run() {
        con.start()
    }
}
