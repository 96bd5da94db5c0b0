/*
 * Starts video reception; any exception is printed and swallowed, not rethrown.
 */
package eu.dranovo.hackendebug.screencap

suspend fun TargetConnection.startVideoReceiving()  {
    try {
        startReceivingVideo()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
