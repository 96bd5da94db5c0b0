package eu.dranovo.hackendebug.connection

import android.content.Context
import android.net.nsd.NsdServiceInfo
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import java.io.IOException

/** Pairs with and connects to a wireless-debugging device through the app's adb server. */
class JaegerAdbPairer(context: Context) {
    private val adbClient = AdbClient2(AdbServerService.getClientToken(context))

    /** Blocking; returns the server's answer and throws when it reports a failure. */
    fun pair(ip: String, port: Int, code: String): String = checked(adbClient.pair(ip, port, code))

    fun connect(serviceInfo: NsdServiceInfo): String =
        checked(adbClient.connect(serviceInfo.host.hostAddress ?: "", serviceInfo.port))

    // The server answers a failed pair or connect with a message, not with an error status.
    private fun checked(result: String): String {
        if (result.contains("fail", true) || result.contains("unable", true)) throw IOException(result)
        return result
    }
}
