/*
 * Stops the server exec connection held as the value of a device-to-connection map entry.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection

internal suspend fun Map.Entry<AndroidDevice, ServerExecConnection>.releaseConnection()
{
    value.stop()
}
