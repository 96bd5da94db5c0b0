/*
 * Forwards an icon request for one package to the given connection.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection

internal fun TargetConnectionsManager.requestIconFrom(connection: ServerExecConnection, packageName: String) {
    connection.requestIcon(packageName)
}
