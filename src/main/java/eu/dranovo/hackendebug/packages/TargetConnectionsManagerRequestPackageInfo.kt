/*
 * Forwards a package info request to the given server connection.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection

internal fun TargetConnectionsManager.requestPackageInfoFrom(connection: ServerExecConnection) {
    connection.requestPackageInfo()
}
