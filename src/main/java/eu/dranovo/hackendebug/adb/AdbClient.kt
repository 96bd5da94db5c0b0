/*
 * Wraps a native adb client handle and also speaks the adb host protocol directly over a local TCP
 * socket. Device listing, command execution, cancellation and pairing go through native calls. The
 * ones that need a connection take the handle in ptr, which the constructor creates after passing
 * the client token and which close releases. Socket-based calls connect to local port 5040, send a
 * length-prefixed request carrying the client token, then check a four-byte status. connectShell
 * first asks for the feature list on one socket, then uses the result to pick the shell protocol
 * on a second, transport-bound socket.
 */
package eu.dranovo.hackendebug.adb

import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.utils.readExactly
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AdbClient(private val clientToken: String) : Closeable {

    /**
     * The static initializer loads the three native libraries and runs Native.init once, when the
     * class is first used, so they are ready before any external method here is called.
     */
    companion object {
        private const val TAG = "AdbClient"

        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("bugjaeger")

            Native.init()
        }

        @JvmStatic external fun dupIn(fd: Int)
        @JvmStatic external fun startScreenrecord(device: AndroidDevice?, fd: Int, width: Int, height: Int, bitrate: Int)
        @JvmStatic external fun stopScreenrecord()
    }

    // pointer to connection
    private var ptr: Long = 0L

    /**
     * The token must reach the native side before the connection is created; a zero handle aborts
     * construction with NullPointerException.
     */
    init {
        setClientToken(clientToken)
        ptr = createAdbClient()
        if (ptr == 0L) {
            throw NullPointerException("could not acquire AdbClientConnection")
        }
    }

    fun getClientToken(): String {
        return clientToken
    }

    /**
     * Callback handed to the native execAdbCommand overload; the result text may be null.
     */
    interface AdbResultListener {
        fun onAdbResult(result: String?)
    }

    private external fun createAdbClient(): Long
    private external fun destroyAdbClient(ptr: Long)
    private external fun getDevicesStr(ptr: Long): String
    external fun pair(pass: String, host: String, port: Int): String
    private external fun execAdbCommand2(ptr: Long, vararg args: String): String

    private external fun execAdbCommand(ptr: Long, resultListener: AdbResultListener?, vararg args: String): Int
    private external fun cancelCommands(ptr: Long)
    private external fun setClientToken(clientToken: String)

    /**
     * Connect waits at most 2000 ms, and every later read on this socket fails with a timeout
     * after 10000 ms without data.
     */
    private fun connectAdbServer(): Socket {
        val socket = Socket()
        socket.connect(InetSocketAddress(InetAddress.getLocalHost(), 5040), 2000)
        socket.soTimeout = 10000
        return socket
    }

    /**
     * Reads the four-byte reply code: "OKAY" gives true and "FAIL" gives false. Anything else is
     * followed by reading a length-prefixed message, which is logged, and then false is returned.
     */
    private fun readStatus(inStream: InputStream): Boolean {
        val buf = ByteArray(4)
        inStream.readExactly(buf, 4)
        val status = buf.decodeToString()
        if (status == "OKAY") {
            return true
        } else if (status == "FAIL") {
            Log.e(TAG, "tstxy: read fail")
            return false
        } else {
            val str = readProtocolString(inStream)
            Log.e(TAG, "Failed to read status: $str")
            return false
        }
    }

    /**
     * The length is four ASCII hex digits, so "000c" reads 12 payload bytes; a non-hex prefix
     * makes toInt throw NumberFormatException.
     */
    private fun readProtocolString(inStream: InputStream): String {
        val lenRaw = ByteArray(4)
        inStream.readExactly(lenRaw, 4)
        val len = lenRaw.decodeToString().toInt(16)
        val buf = ByteArray(len)
        inStream.readExactly(buf, len)
        return buf.decodeToString()
    }

    fun cancelCommands() {
        if (ptr == 0L) {
            throw NullPointerException("AdbClientConnection has already been released")
        }
        cancelCommands(ptr)
    }

    /**
     * Delegates to destroyAdbClient, so use {} blocks and explicit calls share the same release
     * path.
     */
    override fun close() {
        destroyAdbClient()
    }

    /**
     * ptr is reset even when already zero, so a second call only logs and never frees the native
     * handle twice.
     */
    fun destroyAdbClient() {
        if (ptr == 0L) {
            Log.e(TAG, "AdbClientConnection already released")
        } else {
            destroyAdbClient(ptr)
        }
        ptr = 0
    }

    /**
     * The native result holds one entry per device, separated by ";\n", with six fields separated
     * by "\t@" in the order serial, state, devpath, product, model, device. Entries without
     * exactly six fields are skipped, and a result that is null or only whitespace yields an empty
     * list.
     */
    fun getDeviceList(): ArrayList<AndroidDevice> {
        if (ptr == 0L) {
            throw NullPointerException("AdbClientConnection has already been released")
        }
        val deviceList = arrayListOf<AndroidDevice>()
        val devicesStr = execAdbCommand(null as AndroidDevice?, "devices","-l")
        if (devicesStr != null && devicesStr.trim().replace(" ", "").isNotEmpty()) {
            val devicesArray = devicesStr.split(";\n")
            for (d in devicesArray) {
                val dRaw = d.split("\t@");
                if (dRaw.size == 6) {
                    val device = AndroidDevice()
                    device.serial = dRaw[0]
                    device.stateStr = dRaw[1]
                    device.devpath = dRaw[2]
                    device.product = dRaw[3]
                    device.model = dRaw[4]
                    device.device = dRaw[5]
                    deviceList.add(device)
                }
            }
        }

        return deviceList
    }

    /**
     * Matches case-insensitively and returns the first index whose element contains the text, or
     * -1 if none does.
     */
    private fun findIfContains(containsWhat: String, inWhat: Array<String>) : Int {
        inWhat.forEachIndexed { i, v ->
            if (v.lowercase().contains(containsWhat.lowercase())) {
                return i
            }
        }

        return -1
    }

    /**
     * Uses a fresh socket that the use block closes once the reply string has been read.
     */
    private fun queryFeatures(device: AndroidDevice?): String {
        val hostStr = formatHostString("features", device)
        Log.e(TAG, "tstxy: host string formatte: $hostStr")
        return connectAdbServer().use { socket -> adbQuery(socket, hostStr) }
    }

    // 4 hex digit length prefix, then the service followed by the client token
    private fun wrapService(service: String): String {
        return Integer.toHexString(
            (service + "sxtoken:" + clientToken).toByteArray().size
        ).padStart(4, '0') + service + "sxtoken:" + clientToken
    }

    /**
     * The socket is first bound to a device transport and then given the service. On any failure
     * it is closed before the error is rethrown, so a returned socket has already answered OKAY.
     */
    private fun adbConnect(device: AndroidDevice?, service: String): Socket {
        val socket = connectAdbServer()
        try {
            setTransport(socket, device)
            socket.getOutputStream().write(wrapService(service).toByteArray())
            if (!readStatus(socket.getInputStream())) {
                throw RuntimeException("Status read failed when trying to connect")
            }
        } catch (e: Throwable) {
            socket.close()
            throw e
        }
        return socket
    }

    /**
     * With shell_v2 present the service becomes for example "shell,v2,raw:ls -l", otherwise
     * "shell,raw:ls -l"; the flag tells ShellConnection which framing to expect.
     */
    fun connectShell(device: AndroidDevice?, command: String) : ShellConnection {
        val hasShellV2 = queryFeatures(device).contains("shell_v2")
        val service = if (hasShellV2) {
            "shell,v2"
        } else {
            "shell"
        } + ",raw:" + command

        return ShellConnection(adbConnect(device, service), hasShellV2)
    }

    /**
     * Arguments are joined with spaces, then a leading "shell " is dropped and the ends trimmed,
     * so ("shell", "ls", "-l") becomes "ls -l".
     */
    fun connectShell(device: AndroidDevice?, vararg args: String): ShellConnection {
        return connectShell(device,
            args.joinToString("") { "$it " }.removePrefix("shell ").trim()
        )
    }

    private fun adbQuery(socket: Socket, service: String) : String {
        val service2 = wrapService(service)
        Log.e(TAG, "tstxy: Sending service: '${service}'")
        socket.getOutputStream().write(
            service2.toByteArray()
        )
        // Closing the input stream in use also closes the socket, after the status and reply
        // string have been read.
        socket.getInputStream().use {
            if (!readStatus(it)) {
                throw RuntimeException("Status read failed")
            }
            return readProtocolString(it)
        }
    }

    /**
     * Chooses the target in this order: serial, then devpath, then transport id, then no device.
     * For example, a device with a blank serial and devpath "usb:1-1" gives
     * "host-serial:usb:1-1:features".
     */
    private fun formatHostString(service: String, device: AndroidDevice?, transportId: Long? = null): String {
        return if (!device?.serial.isNullOrBlank()) {
            "host-serial:${device!!.serial}:${service}"
        } else if (!device?.devpath.isNullOrBlank()) {
            "host-serial:${device!!.devpath}:${service}"
        } else if (transportId != null) {
            "host-transport-id:${transportId}:${service}"
        } else {
            "host:${service}"
        }
    }

    /**
     * Picks the target in the same order as formatHostString, but with no transport-id case;
     * without a serial or devpath it asks for any transport. After OKAY, eight more bytes follow,
     * which are read as a little-endian long.
     */
    private fun setTransport(socket: Socket, device: AndroidDevice?) : Long {
        val transportStr = if (!device?.serial.isNullOrBlank()) {
            "host:tport:serial:${device!!.serial}"
        } else if (!device?.devpath.isNullOrBlank()) {
            "host:tport:serial:${device!!.devpath}"
        } else {
            "host:tport:any"
        }
        socket.getOutputStream().write(wrapService(transportStr).toByteArray())
        val istream = socket.getInputStream()
        if (!readStatus(istream)) {
            throw RuntimeException("Could not switch transport")
        }
        val responseRaw = ByteArray(8)
        istream.readExactly(responseRaw, 8)
        return ByteBuffer.wrap(responseRaw).order(ByteOrder.LITTLE_ENDIAN).long
    }

    /**
     * A serial containing "(no serial number)" is not used for "-s"; the devpath is tried instead.
     * Null arguments are passed as empty strings, and a released handle returns null rather than
     * throwing.
     */
    fun execAdbCommand(device: AndroidDevice?, vararg args: String?): String? {
        if (ptr == 0L) {
            Log.e(TAG, "AdbClientConnection already released")
            return null
        }

        val argLst = mutableListOf<String>()
        if (!device?.serial.isNullOrBlank() && device?.serial?.contains("(no serial number)") == false) {
            argLst.addAll(arrayOf("-s", device?.serial!!))
            Log.d(TAG, "targeting serial ${if (device != null) device?.serial else null}")
        } else if (!device?.devpath.isNullOrBlank()) {
            argLst.addAll(arrayOf("-s", device?.devpath!!))
            Log.d(TAG, "targeting path ${if (device != null) device?.devpath else null}")
        } else {
            Log.e(TAG, "nothing to target device:$device")
        }

        args.forEach { argLst.add(it ?: "") }

        return execAdbCommand2(ptr, *argLst.toTypedArray())
    }

    /**
     * Returns -1 when the handle is released, otherwise the native call's result.
     */
    fun execAdbCommand(listener: AdbResultListener, vararg args: String): Int {
        if (ptr == 0L) {
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }
        return execAdbCommand(ptr, listener, *args)
    }

    /**
     * Targets the device with the same "-s" rules as the string-returning overload before passing
     * the arguments to the native call.
     */
    fun execAdbCommand(listener: AdbResultListener, device: AndroidDevice?, vararg args: String): Int {
        if (ptr == 0L) {
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }

        val argLst = mutableListOf<String>()
        if (!device?.serial.isNullOrBlank() && device?.serial?.contains("(no serial number)") == false) {
            argLst.addAll(arrayOf("-s", device?.serial!!))
            Log.d(TAG, "targeting serial ${if (device != null) device?.serial else null}")
        } else if (!device?.devpath.isNullOrBlank()) {
            argLst.addAll(arrayOf("-s", device?.devpath!!))
            Log.d(TAG, "targeting path ${if (device != null) device?.devpath else null}")
        } else {
            Log.e(TAG, "nothing to target device:$device")
        }

        args.forEach { argLst.add(it) }

        return execAdbCommand(ptr, listener, *argLst.toTypedArray())
    }
}
