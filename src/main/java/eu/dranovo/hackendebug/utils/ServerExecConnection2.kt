/*
 * Launches a helper server on an Android device over adb, connects to it through a forwarded local
 * port, and passes the messages it sends to a callback. `start` launches a coroutine on `scope`.
 * That coroutine pushes and runs the server through `tryLaunchTargetServer`, then
 * `startReceivingStream` obtains a forwarded port. `connectTargetDevice` then opens a control
 * socket and a data socket and reads framed messages from the control socket until `keepRunning`
 * is cleared or the socket closes. `stop` clears `keepRunning` and `running`, closes both sockets
 * and disconnects the shell, which ends every loop. The `running`, `controlSocketConnected` and
 * `serverLaunched` flags are read on the Main dispatcher, while the socket work runs on IO.
 */
package eu.dranovo.hackendebug.utils

import android.content.Context
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `canUsePort` is handed to `adbForward` to filter candidate ports. `onConnected` and
 * `onDisconnected` are invoked on the Main dispatcher with the forwarded port number.
 */
class ServerExecConnection2(
    val context: Context,
    val scope: CoroutineScope,
    val adbClient: AdbClient,
    val device: AndroidDevice?,
    val canUsePort: (port: Int) -> Boolean,

    val onConnected: ((portNumber: Int, connection: ServerExecConnection2) -> Unit)? = null,
    val onDisconnected: ((portNumber: Int) -> Unit)? = null
) {
    companion object {
        val TAG = "connection2"
    }

    // network
    @Volatile
    var controlSocket: Socket? = null

    /**
     * Connect timeout in milliseconds, applied to each control-socket attempt and to the
     * data-socket connect.
     */
    val SOCKET_CONNECTION_TIMEOUT_MS = 2000
    val pushResultListener: AdbClient.AdbResultListener = ServerExecConnection2PushResultListener1()
    @Volatile
    var dataSocket: Socket? = null
    /**
     * -1 means no forwarded port has been obtained; `startReceivingStream` assigns it from
     * `adbForward`.
     */
    @Volatile
    var port = -1
    /**
     * Cleared by `stop` and checked by the launch, forwarding, connect and read loops so they end;
     * it is volatile because it is written and read from different threads.
     */
    @Volatile
    var keepRunning: Boolean = false

    /**
     * Holds commands that `enqueueCommand` could not run yet because the connection or server
     * flags were false.
     */
    internal val commands = ConcurrentLinkedQueue<() -> Unit>()
    var onDeviceMsg: ((DeviceMessage) -> Unit)? = null

    /**
     * Connects the control socket first, notifies `onConnected`, then connects the data socket to
     * the same port. It then blocks in the read loop, so it only returns once receiving has ended
     * or a connect failed.
     */
    private suspend fun connectTargetDevice(device: AndroidDevice?, port: Int) {
        if (!waitForSocketConnection(device, port)) {
            Log.e(TAG, "Could not connect control socket")
            return
        }
        withContext(Dispatchers.Main) {
            onConnected?.invoke(port, this@ServerExecConnection2)
        }
        Log.d(TAG, "Control socket connected")
        // Now connect second (data) socket
        try {
            dataSocket = Socket()
            dataSocket!!.connect(InetSocketAddress(InetAddress.getLocalHost(), port),
                    SOCKET_CONNECTION_TIMEOUT_MS)
            Log.d(TAG, "Data socket connected")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot connect data socket")
            e.printStackTrace()
            // When the data socket fails, both sockets are closed and `onDisconnected` fires,
            // skipping the read loop entirely.
            try {
                dataSocket?.close()
            } catch (e2: Exception) {
            }
            try {
                controlSocket?.close()
            } catch (e2: Exception) {
            }
            withContext(Dispatchers.Main) {
                onDisconnected?.invoke(port)
            }
            return
        }


        startReceivingControlMessages()

        // Reached whenever the read loop ends, whether because of `stop`, a socket error or a bad
        // frame, so every connected session ends with one `onDisconnected` call.
        withContext(Dispatchers.Main) {
            onDisconnected?.invoke(port)
        }
    }

    internal var running: Boolean = false
    internal var controlSocketConnected: Boolean = false
    internal var serverLaunched: Boolean = false

    /**
     * Each frame is one type byte, a 4-byte big-endian length and that many body bytes. For
     * example, 0x02 00 00 00 05 followed by five bytes yields DeviceMessage(2, those five bytes).
     * `onDeviceMsg` is invoked on the IO thread.
     */
    private suspend fun startReceivingControlMessages() {
        withContext(Dispatchers.IO) {

            try {
                BufferedInputStream(controlSocket!!.getInputStream()).use { inputStream ->

                    try {
                        // `keepRunning` and `isActive` are checked only between frames; a read
                        // blocked on the socket is ended by `stop` closing it, which surfaces here
                        // as a `SocketException`.
                        while (keepRunning && isActive) {
                            val msgType = readExactly(inputStream, 1)[0]

                            Log.d(TAG, "Received message type ${msgType.toInt()} for device=$device")

                            var msgLen = -1
                            try {
                                val msgLenBuff = ByteBuffer.wrap(readExactly(inputStream, 4))
                                msgLenBuff.order(ByteOrder.BIG_ENDIAN)
                                msgLen = msgLenBuff.int
                            } catch (e: Exception) {
                                Log.e(TAG, "cannot read message length")
                                e.printStackTrace()
                                break
                            }

                            // A length with the top bit set, such as 0x80000000, reads as negative
                            // and ends the loop instead of allocating.
                            if (msgLen < 0) {
                                Log.e(TAG, "invalid message length $msgLen")
                                break
                            }

                            val msgBuff = readMessageBody(inputStream, msgLen)
                            val deviceMessage = DeviceMessage(msgType.toInt(), msgBuff)
                            onDeviceMsg?.invoke(deviceMessage)
                        }
                    } catch (e: SocketException) {
                        Log.d(TAG, "Socket closed")
                        // release resources
                        try {
                            controlSocket?.shutdownInput()
                        } catch (e: Exception) {
                        }
                        try {
                            controlSocket?.shutdownOutput()
                        } catch (e: Exception) {
                        }
                        try {
                            controlSocket?.close()
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.d(TAG, "Finished receiving control messages")
        }
    }

    /**
     * Reads exactly `len` bytes in chunks of at most 8192. For `len` 20000, reads ask for 8192,
     * 8192 and then 3616 bytes, or more reads if the stream returns less. With `len` 0 the loop is
     * skipped and an empty array is returned; end of stream before `len` bytes throws
     * `IOException`.
     */
    private fun readMessageBody(inputStream: InputStream, len: Int): ByteArray {
        val chunk = ByteArray(8192)
        val out = ByteArrayOutputStream(minOf(len, chunk.size))
        var remaining = len
        while (remaining > 0) {
            val read = inputStream.read(chunk, 0, minOf(remaining, chunk.size))
            if (read < 0) throw IOException("Unexpected end of stream")
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    /**
     * When `keepRunning` is set, `adbForward` is retried every 100 ms until it returns a port
     * other than -1 or `keepRunning` is cleared. When `keepRunning` is false on entry, no
     * forwarding is requested and `port` keeps its current value.
     */
    suspend fun startReceivingStream(adbClient: AdbClient, device: AndroidDevice?) {
        Log.d(TAG, "Trying to receive stream for $device")
        if (keepRunning) {
            Log.d(TAG, "Trying to receive stream")

            port = adbClient.adbForward(device!!, canUsePort = canUsePort)
            while (port == -1) {
                Log.d(TAG, "Couldn't get forwarding port...trying again in 1 sec")
                delay(100)
                if (!keepRunning) break

                Log.d(TAG, "Trying to receive stream")
                port = adbClient.adbForward(device!!, canUsePort = canUsePort)
            }
        }
        if (port == -1) return

        Log.d(TAG, "Connecting on port $port")
        tryConnectTargetDevice(adbClient, device, port)
    }

    /**
     * The adb tunnel for `port` is disabled only after `connectTargetDevice` returns, that is
     * after receiving has ended or connecting failed.
     */
    private suspend fun tryConnectTargetDevice(adbClient: AdbClient, device: AndroidDevice?, port: Int) {
        Log.d(TAG, "Trying to connect to target device $device on port $port")
        withContext(Dispatchers.IO) {
            connectTargetDevice(device, port)
            adbClient.disableAdbTunnel(device!!, port)
        }
    }

    /**
     * Retries `launchTargetServer` every 20 ms and treats an exception like a null result. It
     * returns the first non-null shell, or null once more than `timeoutSec` seconds (10000 ms by
     * default) have passed or `keepRunning` is cleared.
     */
    internal suspend fun tryLaunchTargetServer(context: Context, adbClient: AdbClient,
                                              device: AndroidDevice?, timeoutSec: Long = 10): ShellConnection? {
        val startTime = System.currentTimeMillis()
        // retry launching the server until it succeeds or the timeout passes
        while(keepRunning) {
            try {
                val shellConnection = launchTargetServer(context, adbClient, device)
                if(shellConnection != null) return shellConnection
                if(System.currentTimeMillis() - startTime > 1000 * timeoutSec) {
                    Log.e(TAG, "Could not launch target server withing timeout")
                    return null
                }
                delay(20)
            } catch (e: Exception) {
                e.printStackTrace()
                if(System.currentTimeMillis() - startTime > 1000 * timeoutSec) {
                    return null
                }
                delay(20)
            }
        }
        return null
    }

    /**
     * Each attempt uses a new socket, connects to the forwarded port on the local host and blocks
     * until one byte arrives, which shows the server is accepting. On success the socket becomes
     * `controlSocket`, and the byte read is discarded.
     */
    private suspend fun waitForSocketConnection(device: AndroidDevice?, port: Int,
                                                timeoutSec: Long = 10): Boolean {
        val startTime = System.currentTimeMillis()
        var socket: Socket;
        // try connect to port number
        while(keepRunning && coroutineContext.isActive) {
            socket = Socket()
            var socketOpen: Boolean = false
            try {
                // The timeout is checked before each attempt, so failing connects, whose
                // exceptions are swallowed, are retried back to back with no delay until it
                // elapses.
                if (System.currentTimeMillis() - startTime > timeoutSec * 1000) {
                    // timeout
                    Log.e(TAG, "waitForSocketConnection timed out")
                    return false
                }

                socket.connect(
                    InetSocketAddress(InetAddress.getLocalHost(), port),
                    SOCKET_CONNECTION_TIMEOUT_MS
                )

                // read one byte so we know the server is running
                val buff = ByteArray(1)
                val inputStream = socket.getInputStream()

                if (keepRunning) {
                    val charsRead = inputStream.read(buff)
                    // End of stream counts as not yet ready: `finally` closes this socket and the
                    // loop tries again.
                    if(charsRead < 0) continue

                    Log.d(
                        TAG,
                        "connected to device -> " + device + " on port " + port + " - " + socket.isConnected
                    )
                    controlSocket = socket
                    socketOpen = true

                    return true
                } else {
                    // When `stop` ran during the connect, the socket is released and no connection
                    // is reported.
                    socket.shutdownInput()
                    return false
                }
            } catch (e: Exception) {
            } finally {
                // The socket is closed on every exit except success, where it now belongs to
                // `controlSocket`.
                if(!socketOpen) {
                    try {
                        socket.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return false
    }

    /**
     * A command runs immediately on IO only when both `controlSocketConnected` and
     * `serverLaunched` are true; otherwise it is added to `commands`.
     */
    suspend fun enqueueCommand(command: () -> Unit) {
        withContext(Dispatchers.IO) {
            if(!isConnected()) {
                Log.d(TAG, "Control socket not connected")
                commands.offer(command)
            } else {
                if (isServerRunning()) {
                    command.invoke()
                } else {
                    Log.d(TAG, "Control socket not connected")
                    commands.offer(command)
                }
            }
        }
    }

    /**
     * Connected means both the control socket and the server flags are set; they are read on Main,
     * like the other flag getters.
     */
    suspend fun isConnected(): Boolean {
        return withContext(Dispatchers.Main) {
            controlSocketConnected && serverLaunched
        }
    }

    suspend fun isRunning(): Boolean {
        return withContext(Dispatchers.Main) {
            this@ServerExecConnection2.running
        }
    }

    suspend fun isServerRunning(): Boolean {
        return withContext(Dispatchers.Main) {
            this@ServerExecConnection2.serverLaunched
        }
    }

    var shellConnection: ShellConnection? = null

    private var job: Job? = null

    /**
     * Pushes the server first and returns null if that fails. It then starts it with `app_process`
     * using the pushed file as class path and passes fixed options, including `tunnel_forward` and
     * `control`. Any exception from `connectShell` also yields null.
     */
    @Throws(IOException::class)
    suspend fun launchTargetServer(context: Context, adbClient: AdbClient, device: AndroidDevice?):
            ShellConnection? {
        // push the server and launch it in a shell
        if(!pushServerToDevice(context, adbClient, device)) {
            Log.e(TAG, "Could not push server to target!")
            return null
        }
        Log.d(TAG, "pushed server to target")
        // Interpolated into the `power_on` option, so the server is started with power_on=false.
        var adbPowerOn: Boolean? = false
        // the server should not power on the device
        Log.d(ServerExecConnection.TAG, "tstxy should power on=$adbPowerOn")
        try {
            val result = adbClient.connectShell(device, "shell",
                    "CLASSPATH=$SCREEN_SERVER_PATH",
                    "app_process", "/", SERVER_CLASS, "1.17", "log_level=debug",
                    "lock_video_orientation=-1", "tunnel_forward=true",
                    "control=true",
                    "display_id=0", "show_touches=false", "stay_awake=false",
                    "power_off_on_close=false", "clipboard_autosync=false",
                    "downsize_on_error=true", "cleanup=true",
                    "power_on=$adbPowerOn", "send_device_meta=true",
                    "send_frame_meta=true")
            return result
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Pushes the server file from app cache to device.
     */
    @Throws(IOException::class)
    suspend fun pushServerToDevice(context: Context, adbClient: AdbClient,
                                   device: AndroidDevice?,
                                   timeoutSec: Long = 5): Boolean {
        // retry until the server is listed on the device or the timeout passes
        val startTime = System.currentTimeMillis()
        // Each attempt recopies the asset into the cache, overwriting it, then pushes it and lists
        // the directory. The deadline is checked only before an attempt, so an attempt that starts
        // in time runs to completion.
        while (System.currentTimeMillis() - startTime < timeoutSec * 1000) {
            // first copy the server from the assets to the cache
            val serverTempFile = File(context.cacheDir.absolutePath, SCREEN_SERVER_NAME)
            context.assets.open(SCREEN_SERVER_NAME).use { input ->
                serverTempFile.outputStream().use { output ->
                    input.copyTo(output);
                }
            }

            // then push the executable to the target device
            val pushResult = adbClient.execAdbCommand(pushResultListener, device, "push",
                serverTempFile.absolutePath, SCREEN_SERVER_PATH)
            Log.d(TAG, "server push result=$pushResult")

            val lsResult = adbClient.execAdbCommand(device, "shell", "ls", "/data/local/tmp")
            Log.d(TAG, "lsResult after pushing=$lsResult")


            // Only a listing that shows the file counts as pushed; false is returned once the
            // timeout has elapsed.
            val executablePushedToDevice = lsResult != null && lsResult.contains(SCREEN_SERVER_NAME)
            if (executablePushedToDevice) {
                Log.e(TAG, "server pusshed")
                return true
            } else {
                delay(100)
                Log.e(TAG, "target server executable not listed")
            }
        }

        Log.e(TAG, "timeout exceeded for pushing server executable")
        return false
    }

    /**
     * Sends a request that is only the one type byte. Just the bytes up to the buffer position are
     * written, not the whole buffer, and nothing is sent while `controlSocket` is null.
     */
    @Throws(IOException::class)
    fun requestPackageInfo() {
        val buff = ByteBuffer.allocate(0x040000) // this should be big enough
        buff.put(ControlMessageType.TYPE_GET_PACKAGES_INFO.type.toByte())

        val controlSocketOutput = controlSocket?.getOutputStream()
        controlSocketOutput?.write( buff.array(), 0, buff.position())
        controlSocketOutput?.flush()
    }

    /**
     * Starts the connection and passes received device messages to [onMessage].
     */
    suspend fun start(onMessage: (DeviceMessage) -> Unit) {
        // Runs on Main, so the flag checks and updates below happen on one thread.
        Log.d(TAG, "running=$running vs controlSocketConnected=${controlSocketConnected} vs serverLaunched=${serverLaunched}")
        withContext(Dispatchers.Main) {
        // A second `start` while running first stops the old session and waits for its job, so two
        // sessions never read the same fields at once.
        if(isRunning()) {
            // already running
            stop()
            Log.w(TAG, "Already running! Check the startup logic because this should not happen")
        }
        job?.join()
        // Both flags are set before the job launches, because the launch and forwarding loops exit
        // immediately while `keepRunning` is false.
        running = true
        keepRunning = true

        Log.d(TAG, "called started")
        onDeviceMsg = onMessage

            // The job runs the whole session in order: launch the server, forward a port, connect,
            // receive and remove the tunnel. `join` on it returns only after all of that ends.
            job = scope.launch(Dispatchers.IO) {
            shellConnection = tryLaunchTargetServer(context, adbClient, device)
            startReceivingStream(adbClient, device)
        }
        }
    }

    /**
     * Closes the sockets and disconnects the shell connection.
     */
    suspend fun stop() {
        // `keepRunning` is cleared first so no retry loop starts another attempt. Shutting down
        // the sockets afterwards unblocks any read in progress.
        keepRunning = false
        withContext(Dispatchers.Main) {
            running = false
        }

        Log.d(TAG, "stop called")

        withContext(Dispatchers.IO) {
            try {
                // `setSoLinger(false, 0)` turns lingering off, so `close` does not wait on unsent
                // data. Each step has its own try so one failure does not skip the rest.
                controlSocket?.setSoLinger(false, 0)
            } catch (e: Exception) {
            }
            try {
                controlSocket?.shutdownInput()
            } catch (e: Exception) {
            }
            try {
                controlSocket?.shutdownOutput()
            } catch (e: Exception) {
            }
            try {
                controlSocket?.close()
                Log.d(TAG, "control socket closed")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                dataSocket?.setSoLinger(false, 0)
            } catch (e: Exception) {
            }
            try {
                dataSocket?.shutdownInput()
            } catch (e: Exception) {
            }
            try {
                dataSocket?.shutdownOutput()
            } catch (e: Exception) {
            }
            try {
                dataSocket?.close()
                Log.d(TAG, "control socket closed")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.d(TAG, "trying to disconnect shell connection $shellConnection")
            // Disconnecting the shell that runs the server; `shellConnection` is then cleared so a
            // later `stop` does nothing to it.
            shellConnection?.disconnect()
            Log.d(TAG, "disconnected shell connection $shellConnection")
            shellConnection = null
            Log.d(TAG, "Stopped and closed")
        }
    }


}
