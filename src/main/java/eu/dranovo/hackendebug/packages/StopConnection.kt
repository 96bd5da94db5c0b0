/*
 * Stops the given connection; a null connection does nothing.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection

internal suspend fun stopConnection(con: ServerExecConnection?) {
    con?.stop()
}
