/*
 * Returns the receiver's stored shellConnection unchanged, or null when none is set.
 */
package eu.dranovo.hackendebug.screencap

import eu.dranovo.hackendebug.adb.ShellConnection

suspend fun TargetConnection.fetchShellConnection(): ShellConnection? {
    return this.shellConnection
}
