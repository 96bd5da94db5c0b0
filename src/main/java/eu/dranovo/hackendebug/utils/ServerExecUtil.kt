/*
 * Helps a host app talk to an on-device screen server over adb: it parses the server's 68-byte
 * device header into a name and a screen size, splits text payloads into package records, and adds
 * or removes adb tunnels. Both adbForward variants walk a local port range. For each port they ask
 * the caller, on the main dispatcher, whether it can be used, and return the first port whose
 * forward succeeds, or -1. disableAdbTunnel removes either the forward for one port or the reverse
 * to the device socket.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Server related functionality
 */

val DEST_DIR = "/data/local/tmp"
val SCREEN_SERVER_NAME = "sixo_bj_util.apk"
val SCREEN_SERVER_PATH = "$DEST_DIR/$SCREEN_SERVER_NAME"
val SERVER_CLASS = "com.genymobile.scrcpy.Server"
val DEVICE_SOCKET_NAME = "sixo_bj_util"

private const val TAG = "server_exec_util"

fun readDeviceInfo(stream: InputStream) : ScreenRecordDeviceInfo {

    // Reads exactly 68 bytes: a 64-byte name field, then two 2-byte values for width and height.
    val deviceMsgData = stream!!.readExactly(68)

    val dataList = deviceMsgData.toList()
    // Zero bytes are dropped anywhere in the 64-byte field, not only as trailing padding, and
    // surrounding whitespace is then trimmed.
    val deviceName = dataList.subList(0, 64).filter { it.toInt() != 0 }.toByteArray().toString(
        Charsets.UTF_8).trim()

    //put bytes from the last to first:
    var bytesLE = ByteBuffer.allocate(2)
    bytesLE.order(ByteOrder.LITTLE_ENDIAN)
    bytesLE.put(deviceMsgData[65])
    bytesLE.put(deviceMsgData[64])
    // Putting byte 65 and then byte 64 into a little-endian buffer reads the pair as big-endian,
    // so bytes 0x04, 0x38 give 0x0438 = 1080. getShort is signed, so values above 32767 come out
    // negative.
    val width = bytesLE.getShort(0)

    bytesLE = ByteBuffer.allocate(2)
    bytesLE.order(ByteOrder.LITTLE_ENDIAN)
    bytesLE.put(deviceMsgData[67])
    bytesLE.put(deviceMsgData[66])
    val height = bytesLE.getShort(0)

    return ScreenRecordDeviceInfo(deviceName, width.toInt(), height.toInt())
}

fun messageToPackageInfo(message: DeviceMessage): List<TargetPackageInfo> {
    val result = mutableListOf<TargetPackageInfo>()
    try {
        // Each non-blank line holds four semicolon-separated fields, and "1" in the third or
        // fourth field means true. A line with fewer fields throws, which stops parsing, and only
        // the records added before it are returned.
        message.payload.decodeToString().split("\n").forEach {
            if(!it.isNullOrBlank()) {
                val data = it.split(";")
                result.add(TargetPackageInfo(data[0], data[1], data[2] == "1", data[3] == "1"))
            }
        }
    } catch (e: Exception){
        Log.e(TAG, "Could not parse device message as TargetPackageInfo: ${e}")
        e.printStackTrace()
    }

    return result
}

//SOCKET RELATED

suspend fun AdbClient2.adbForward(
    device: AndroidDevice,
    fromPort: Int = 27199,
    toPort: Int = 27299,
    canUsePort: (Int) -> Boolean,
    socketName: String = DEVICE_SOCKET_NAME
): Int {

    // An empty range returns -1 before any adb call is made.
    if (fromPort > toPort) {
        return -1
    }

    (fromPort..toPort).forEach { port ->

        if (!withContext(Dispatchers.Main) { canUsePort(port) }) {
            Log.d(TAG, "port $port already in use...try next one")
        } else {

            val portStr = "tcp:$port"
            val forwardTo = "localabstract:$socketName"

            Log.d(TAG, "trying to forward $device on port $port")
            // Maps local "tcp:<port>" to the device's abstract socket socketName.
            val result = forward(device, portStr, forwardTo)
            if (result) {
                Log.d(TAG, "forward success on $port")
                return port
            }
        }
    }

    return -1
}

suspend fun AdbClient.adbForward(
    device: AndroidDevice,
    fromPort: Int = 27199,
    toPort: Int = 27299,
    canUsePort: (Int) -> Boolean
): Int {

    // The listener only logs output, and success is judged from execAdbCommand's return code
    // instead.
    val callback = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "forward result: $result")
        }
    }

    if(fromPort > toPort) {
        return -1
    }

    (fromPort..toPort).forEach { port ->
        if (!withContext(Dispatchers.Main) { canUsePort(port) }) {
            Log.d(TAG, "port $port already in use...try next one")
        } else {
            val portStr = "tcp:${port}"
            // Unlike the AdbClient2 variant, this one always uses DEVICE_SOCKET_NAME as the socket
            // name.
            val forwardTo = "localabstract:${DEVICE_SOCKET_NAME}"

            Log.d(TAG, "trying to forward $device on port $port")
            val result = execAdbCommand(
                callback
                , device, "forward"
                , portStr, forwardTo
            )

            // Only a return code of 0 counts as a successful forward.
            if (result == 0) {
                Log.d(TAG, "forward success on $port")
                return port
            }
        }

    }

    return -1;

}

fun AdbClient.disableAdbTunnel(
    device: AndroidDevice,
    port: Int = -1,
    tunnelForward: Boolean = true
){

    // The reverse branch ignores port, which is used only when removing a forward.
    if(!tunnelForward) {
        var result = execAdbCommand(
            device, "reverse", "--remove", "localabstract:${DEVICE_SOCKET_NAME}"
        )
        Log.d(TAG, "removed adb reverse=${result}")
    } else {
        var result = execAdbCommand(
            device, "forward", "--remove", "tcp:${port}"
        )
        Log.d(TAG, "removed adb foward=${result}")
    }

}
