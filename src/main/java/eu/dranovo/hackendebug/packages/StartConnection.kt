/*
 * Suspends on the connection's start, run from an IO coroutine.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection

internal suspend fun startConnection(con: ServerExecConnection) {
    con.start()
}
