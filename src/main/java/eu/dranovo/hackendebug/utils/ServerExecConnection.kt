/*
 * Manages a helper server process on an Android device reached through adb: it pushes an asset
 * executable, launches it with app_process over an adb shell, forwards a local TCP port to a
 * device socket and talks to the server over two local sockets. start() and stop() guard the
 * lifecycle with mutex-protected running and stopping flags, while keepRunning tells most retry
 * and read loops to exit. Connecting flows from startReceivingStream to tryConnectTargetDevice to
 * connectTargetDevice, which opens the control socket, then the data socket, then blocks reading
 * control frames. Incoming frames are a type byte, a four-byte big-endian length and a payload;
 * package-info and icon replies go to one-shot handlers that callers queue before sending
 * requestPackageInfo or requestIcon.
 */
package eu.dranovo.hackendebug.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * canUsePort is handed to adbForward to filter candidate local ports; onDisconnected is invoked
 * with the port when the data socket cannot be opened.
 */
class ServerExecConnection constructor(
    val context: Context,
    val scope: CoroutineScope,
    val adbClient: AdbClient2,
    val device: AndroidDevice,
    val socketName: String,
    val canUsePort: (port: Int) -> Boolean,
    val onConnected: ((port: Int, connection: ServerExecConnection) -> Unit)? = null,
    val onDisconnected: ((port: Int) -> Unit)? = null) {

    /**
     * Holds the shell connection for a launched server, if one is assigned; launchTargetServer
     * itself only returns it.
     */
    var shellConnection: ShellConnection? = null

    @Volatile
    var controlSocket: Socket? = null

    @Volatile
    var dataSocket: Socket? = null

    @Volatile
    var keepRunning = false

    @Volatile
    var port: Int = -1

    internal var serverLaunched = false
    internal var controlSocketConnected = false
    internal var running = false
    /**
     * Private so only start() and stop() touch it, always under mutex; it blocks a start() during
     * a stop and a second concurrent stop().
     */
    private var stopping = false
    /**
     * Commands offered by enqueueCommand while the server is not both connected and launched;
     * nothing in this class drains the queue.
     */
    internal val commands: ConcurrentLinkedQueue<()->Unit> = ConcurrentLinkedQueue()

    /**
     * Maps a package name to every callback waiting for its icon; a plain HashMap, so each access
     * is wrapped in synchronized(iconHandlers).
     */
    internal val iconHandlers = HashMap<String, MutableList<((bitmap: Bitmap?)->Unit)>>()
    internal val packageInfoHandlers = ConcurrentLinkedQueue<((targetApps: List<TargetPackageInfo>)->Unit)>()

    /**
     * Guards serverLaunched, controlSocketConnected, running and stopping in the is*() getters and
     * in start()/stop().
     */
    val mutex = Mutex()

    /**
     * Used as the connect timeout for both the control socket and the data socket.
     */
    val SOCKET_CONNECTION_TIMEOUT_MS = 2000

    /**
     * Runs on the IO dispatcher via tryConnectTargetDevice and does not return until the control
     * read loop ends, so callers stay suspended for the life of the connection.
     */
    private suspend fun connectTargetDevice(device: AndroidDevice, port: Int) {
        val connected = waitForSocketConnection(device, port)

        // Returns without calling onDisconnected; only a data-socket failure reports a disconnect
        // here.
        if (!connected) {
            Log.e(TAG, "Could not connect control socket")
            return
        }
        withContext(Dispatchers.Main) {
            finishTargetConnection(this@ServerExecConnection, port)
        }
        Log.d(TAG, "Control socket connected")


        try {
            // The data socket is a second connection to the same forwarded port, opened only after
            // the control socket has received its first byte.
            dataSocket = Socket()
            dataSocket!!.connect(
                InetSocketAddress(InetAddress.getLocalHost(), port),
                SOCKET_CONNECTION_TIMEOUT_MS
            )
            // The data reader runs in its own coroutine so that this coroutine can go on to block
            // in the control read loop.
            scope.launch {
                receiveDataMessages(this@ServerExecConnection)
            }
            Log.d(TAG, "Data socket connected")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot connect data socket")
            e.printStackTrace()
            Log.d(TAG, "startStopPair@@@@@@@@@@@@@disconnected()")
            onDisconnected?.invoke(port)
            return
        }
        // Blocks here until the control loop stops; finishTargetDisconnection therefore runs on
        // Main only after the control stream has ended or failed.
        startReceivingControlMessages()
        withContext(Dispatchers.Main) {
            finishTargetDisconnection(this@ServerExecConnection, port)
        }
    }

    /**
     * Every message type currently falls through to processTargetServerMessage.
     */
    private fun onMessageReceived(msg: DeviceMessage) {
        when (msg.type) {
            else -> processTargetServerMessage(msg)
        }
    }

    private fun processTargetServerMessage(message: DeviceMessage) {
        // An empty package list leaves every queued handler in place, so it waits for a later
        // non-empty reply.
        if (message.type == DeviceMessageType.PACKAGE_INFO.type) {
            val packages = messageToPackageInfo(message)
            if (packages.isNotEmpty()) {
                // Drains the queue, so each handler fires once; poll can still yield null if
                // another thread empties the queue between peek and poll, which the safe call
                // absorbs.
                while (packageInfoHandlers.peek() != null) {
                    val handler = packageInfoHandlers.poll()
                    handler?.invoke(packages)
                }
            }
        } else if (message.type == DeviceMessageType.PACKAGE_ICON.type) {
            val byteBuffer = ByteBuffer.wrap(message.payload).order(ByteOrder.BIG_ENDIAN)
            var position = 0
            // Eight bytes is the minimum to hold the two length fields with an empty name.
            if (message.payload.size < 8) {
                Log.e(TAG, "invalid icon message size: ${message.payload.size}")
                return
            }
            val packageNameLength = byteBuffer.getInt(position)
            position += 4
            // Limits the name so that the icon-length field after it still fits: with an 11-byte
            // payload the name may be at most 3 bytes.
            if (packageNameLength < 0 || packageNameLength > message.payload.size - 8) {
                Log.e(TAG, "invalid package name length received: $packageNameLength")
                return
            }
            val packageNameBytes = ByteArray(packageNameLength)
            byteBuffer.position(position)
            byteBuffer.get(packageNameBytes, 0, packageNameLength)
            // Skips past the name; for the name "a.b" (3 bytes) the icon length is read at offset
            // 7 and the icon starts at offset 11.
            position = packageNameLength + 4
            val iconLength = byteBuffer.getInt(position)
            position += 4
            // Continuing the example, an 111-byte payload allows an icon of at most 111 - 11 = 100
            // bytes.
            if (iconLength > message.payload.size - position) {
                Log.e(TAG, "invalid icon length received: $iconLength")
                return
            }
            var iconBitmap: Bitmap? = null
            // A zero icon length still notifies the handlers, with a null bitmap; BitmapFactory
            // also returns null for bytes it cannot decode.
            if (iconLength > 0) {
                val iconBytes = ByteArray(iconLength)
                byteBuffer.position(position)
                byteBuffer.get(iconBytes, 0, iconLength)
                iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconLength)
            }
            val handlerList = mutableListOf<((bitmap: Bitmap?)->Unit)>()
            // Removes the whole entry, so all callers waiting on that package get this one bitmap
            // and none of them get a later reply.
            synchronized(iconHandlers) {
                iconHandlers.remove(packageNameBytes.decodeToString())?.let {
                    handlerList.addAll(it)
                }
            }
            // Handlers run outside the lock, so a handler may call enqueueIconHandler again
            // without blocking.
            for (handler in handlerList) {
                handler?.invoke(iconBitmap)
            }
        } else {
            Log.w(TAG, "Unknown")
        }
    }

    /**
     * Frames on the control socket have the form [type:1][length:4 big-endian][payload:length].
     */
    private suspend fun startReceivingControlMessages() {
        withContext(Dispatchers.IO) {
            try {
                // Read `DeviceMessage`s and call `onMessageReceived()` on each of them
                val inputStream = controlSocket!!.getInputStream()
                val bufferedInputStream = BufferedInputStream(inputStream)

                // Leaving use closes the buffered stream, and closing a socket's input stream also
                // closes the socket, so a break here ends the control connection as well.
                bufferedInputStream.use { inputStream ->
                    try {
                        // invoked until socket closes
                        while (keepRunning && currentCoroutineContext().isActive) {
                            // buffer 1 byte
                            val type = readExactly(inputStream, 1)[0]

                            Log.d(TAG, "Received message type ${type.toInt()} for device=" + device)

                            // buffer 4 bytes
                            var length = -1

                            val lengthBytes = try {
                                readExactly(inputStream, 4)
                            } catch (e: Exception) {
                                Log.e(TAG, "cannot read message length")
                                e.printStackTrace()
                                break
                            }
                            val byteBuffer =
                                ByteBuffer.wrap(lengthBytes).order(ByteOrder.BIG_ENDIAN)

                            length = byteBuffer.int

                            // A negative length, or one above 6291456 bytes, is treated as a
                            // corrupt stream and ends the loop rather than being skipped.
                            if (length < 0 || length > 6291456) {
                                Log.e(TAG, "invalid length received: $length")
                                break
                            }
                            val payload = readExactly(inputStream, length)
                            onMessageReceived(DeviceMessage(type.toInt(), payload))
                        }
                    } catch (e: SocketException) {
                        Log.d(TAG, "Socket closed")
                        // Each shutdown step is wrapped on its own so that a failure in one, for
                        // example on an already closed socket, does not stop the next.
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
     * Reads the same frame layout as the control loop; DataInputStream.readInt is big-endian.
     */
    internal suspend fun startReceivingDataMessages() {
        withContext(Dispatchers.IO) {
            try {
                // Read `DeviceMessage`s and call `onMessageReceived()` on each of them
                val inputStream = dataSocket!!.getInputStream()
                val bufferedInputStream = BufferedInputStream(inputStream)

                bufferedInputStream.use { inputStream ->
                    try {
                        val stream = DataInputStream(inputStream)

                        // invoked until socket closes
                        while (keepRunning && currentCoroutineContext().isActive) {
                            // At end of stream readByte throws EOFException, which is not a
                            // SocketException, so it is caught by the outer handler and only its
                            // stack trace is printed.
                            val type = stream.readByte()
                            val length = stream.readInt()
                            if (length < 0 || length > 6291456) {
                                Log.e(TAG, "invalid length received: $length")
                                break
                            }
                            val payload = ByteArray(length)
                            stream.readFully(payload)
                            onMessageReceived(DeviceMessage(type.toInt(), payload))
                        }
                    } catch (e: SocketException) {
                        Log.d(TAG, "Socket closed")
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
     * When keepRunning is already false, port stays at its current value and the connect attempt
     * that follows ends at once, because waitForSocketConnection's loop requires keepRunning.
     */
    internal suspend fun startReceivingStream(adbClient: AdbClient2, device: AndroidDevice, socketName: String) {
        Log.d(TAG, "Trying to receive stream for $device")
        if (keepRunning) {
            // Start receiving stream from target
            Log.d(TAG, "Trying to receive stream")
            port = adbClient.adbForward(device, canUsePort = canUsePort, socketName = socketName)
            // Retries every 100 ms until a port is obtained or stop() clears keepRunning.
            while (port == -1) {
                Log.d(TAG, "Couldn't get forwarding port...trying again in 1 sec")
                delay(100)
                if (!keepRunning)
                    break
                Log.d(TAG, "Trying to receive stream")
                port = adbClient.adbForward(device, canUsePort = canUsePort, socketName = socketName);
            }
        }
        Log.d(TAG, "Connecting on port $port")
        tryConnectTargetDevice(adbClient, device, port)
    }

    private suspend fun tryConnectTargetDevice(
        adbClient: AdbClient2,
        device: AndroidDevice,
        port: Int
    ) {
        Log.d(TAG, "Trying to connect to target device $device on port $port")
        // The forward is removed only after connectTargetDevice returns, that is after the control
        // loop has ended, so the port stays forwarded for the whole session.
        withContext(Dispatchers.IO) {
            connectTargetDevice(device, port)
            val address = "tcp:$port"
            try {
                adbClient.forwardRemove(device, address)
            } catch (e: Exception) { }
        }
    }


    /**
     * Retries launchTargetServer every 20 ms; an exception counts the same as a null result, and
     * the loop gives up after timeoutSec seconds or once keepRunning is false.
     */
    internal suspend fun tryLaunchTargetServer(
        context: Context,
        adbClient: AdbClient2,
        device: AndroidDevice,
        socketName: String?,
        timeoutSec: Long = 10,
    ): ShellConnection? {
        val start = System.currentTimeMillis()
        while (keepRunning) {
            try {
                val firstTry = launchTargetServer(context, adbClient, device, socketName);
                if (firstTry != null)
                    return firstTry;
                if (System.currentTimeMillis() - start > timeoutSec * 1000) {
                    Log.e(TAG, "Could not launch target server withing timeout")
                    break
                }
                delay(20)
            } catch (e: Exception) {
                e.printStackTrace()
                if (System.currentTimeMillis() - start > timeoutSec * 1000) {
                    break
                }
                delay(20)
            }
        }
        return null
    }

    /**
     * A successful connect alone is not accepted: the socket counts only once one byte has been
     * read from it, and on end of stream a fresh socket is tried.
     */
    private suspend fun waitForSocketConnection(
        device: AndroidDevice,
        port: Int,
        timeoutSec: Long = 10
    ): Boolean {
        var connected = false

        val start = System.currentTimeMillis()
        // The loop also needs serverLaunched to be true, so it returns false at once if the server
        // has not been marked launched.
        while (keepRunning && currentCoroutineContext().isActive && isServerRunning()) {
            val socket = Socket()

            try {
                // The timeout is checked before each attempt; exceptions from connect or read are
                // swallowed and the loop retries straight away, with no delay between tries.
                if (System.currentTimeMillis() - start > timeoutSec * 1000) {
                    Log.e(TAG, "waitForSocketConnection timed out")
                    break;
                }

                socket.connect(
                    InetSocketAddress(InetAddress.getLocalHost(), port),
                    SOCKET_CONNECTION_TIMEOUT_MS
                )

                val buf = ByteArray(1)

                val inputStream: InputStream = socket.getInputStream()

                if (!keepRunning) {
                    socket.shutdownInput()
                    break
                }

                if (inputStream.read(buf) < 0) {
                    // continue still passes through finally, which closes this socket because
                    // connected is false.
                    continue
                }

                Log.d(
                    TAG,
                    "connected to device -> $device on port $port - ${socket.isConnected}"
                )
                // The socket is handed over only here; setting connected keeps finally from
                // closing it.
                controlSocket = socket
                connected = true
                return true
            } catch (e: Exception) {
            } finally {
                if (!connected) {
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
     * Runs the command right away on the IO dispatcher when the server is connected and launched;
     * otherwise the command is only queued in commands.
     */
    suspend fun enqueueCommand(command: () -> Unit) {
        withContext(Dispatchers.IO) {
            if (isConnected() && isServerRunning()) {
                command()
            } else {
                Log.d(TAG, "Control socket not connected -> isConnected=${isConnected()} vs isServerRunning=${isServerRunning()}")
                commands.offer(command)
            }
        }
    }

    /**
     * Callers register here before calling requestIcon so that the reply finds the handler;
     * duplicate registrations for one package are kept and all of them are called.
     */
    fun enqueueIconHandler(packageName: String, handler: (bitmap: Bitmap?) -> Unit) {
        synchronized(iconHandlers) {
            val handlerList = (iconHandlers[packageName]
                    ?: mutableListOf<((bitmap: Bitmap?) -> Unit)>().also { iconHandlers[packageName] = it })
            handlerList.add(handler)
        }
    }

    /**
     * Handlers wait in order until the next non-empty package-info reply, which calls and removes
     * all of them.
     */
    fun enqueuePackageInfoHandler(handler: (targetApps: List<TargetPackageInfo>) -> Unit) {
        packageInfoHandlers.offer(handler)
    }

    suspend fun isConnected(): Boolean {
        mutex.withLock {
            return controlSocketConnected && serverLaunched;
        }
    }

    suspend fun isRunning(): Boolean {
        mutex.withLock {
            return running
        }
    }

    suspend fun isServerRunning(): Boolean {
        mutex.withLock {
            return serverLaunched
        }
    }
    /**
     * Pushes the server first, then starts it through app_process with CLASSPATH set to
     * SCREEN_SERVER_PATH and key=value options; when socketName is null an empty string is still
     * passed as the last argument.
     */
    suspend fun launchTargetServer(context: Context, adbClient : AdbClient2, device: AndroidDevice, socketName: String? = null) : ShellConnection?{

        val pushed = pushServerToDevice(context, adbClient, device);
        if (!pushed) {
            Log.e(TAG, "Could not push server to target!")
            return null;
        }

        Log.d(TAG, "pushed server to target")

        val POWER_ON_OFF_ARG = "power_on=false"
        val SEND_DEVICE_META_ARG = "send_device_meta=true"
        val SEND_FRAME_META_ARG = "send_frame_meta=true"

        val SOCKET_NAME_ARG = socketName?.let { "socket_name=$it" } ?: ""
        val LOCK_VIDEO_ORIENTATION_ARG = "lock_video_orientation=-1"


        val control = "control=true"
        val tunnel_forward = "tunnel_forward=true"

        val displayId = "display_id=0"
        val show_touches = "show_touches=false"
        val stay_awake = "stay_awake=false"
        val power_off_on_close = "power_off_on_close=false"
        val clipboard_autosync = "clipboard_autosync=false"
        val downsize_on_error = "downsize_on_error=true"
        val cleanup = "cleanup=true"


        Log.d(TAG, "tstxy should power on=false")
        Log.d(TAG, "tstxy socketnamearg=" + SOCKET_NAME_ARG)

        try {
            val shellConnection = adbClient.connectShell(
                device, "shell", "CLASSPATH=${SCREEN_SERVER_PATH}",
                "app_process", "/", SERVER_CLASS, "1.17",
                "log_level=debug",
                LOCK_VIDEO_ORIENTATION_ARG,
                tunnel_forward,
                control,
                displayId,
                show_touches,
                stay_awake,
                power_off_on_close,
                clipboard_autosync,
                downsize_on_error,
                cleanup,

                POWER_ON_OFF_ARG,
                SEND_DEVICE_META_ARG,
                SEND_FRAME_META_ARG,
                SOCKET_NAME_ARG
            )
            return shellConnection;
        } catch (e: Exception) {
            e.printStackTrace()
            return null;
        }
    }

    /**
     * Each attempt reopens the asset and pushes it, swallowing push errors, then lists
     * /data/local/tmp and accepts the push once the output contains SCREEN_SERVER_NAME.
     */
    suspend fun pushServerToDevice(context : Context, adbClient: AdbClient2, device: AndroidDevice, timeoutSec: Long = 5): Boolean{
        var lsResult = "";
        val start = System.currentTimeMillis();
        while (true) {
            // Checked before each attempt, so at least one push is always tried; with the default
            // of 5 seconds and 100 ms between tries, several attempts fit.
            if (System.currentTimeMillis() - start >= timeoutSec * 1000) {
                Log.e(TAG, "timeout exceeded for pushing server executable");
                return false;
            }
            context.assets.open(SCREEN_SERVER_NAME).use { inputStream ->
                try {
                    adbClient.push(
                        device, inputStream,
                        "/data/local/tmp/$SCREEN_SERVER_NAME", -1
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val lsCommand = adbClient.exec(device, "shell", "ls /data/local/tmp")
            var output = ""
            // The output is gathered chunk by chunk, so the check sees the whole listing.
            lsCommand.read {
                output += it
            }
            lsResult = output
            Log.d(TAG, "lsResult after pushing=" + output)
            if (lsResult.contains(SCREEN_SERVER_NAME))
                break;
            delay(100)
            Log.e(TAG, "target server executable not listed")
        }
        Log.e(TAG, "server pushed")
        return true
    }

    /**
     * Sends [type:1][name length:4 big-endian][UTF-8 name]; a name longer than 262139 bytes
     * overflows the buffer, and the exception is caught and logged.
     */
    fun requestIcon(packageName: String) {
        try {
            val byteBuffer = ByteBuffer.allocate(262144)
            byteBuffer.put(ControlMessageType.TYPE_GET_PACKAGE_ICON.type.toByte())
            val packageNameBytes = packageName.toByteArray(Charsets.UTF_8)
            byteBuffer.putInt(packageNameBytes.size)
            byteBuffer.put(packageNameBytes)
            controlSocket?.outputStream?.let { stream ->
                stream.write(byteBuffer.array(), 0, byteBuffer.position())
                stream.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not request icon: $e")
            e.printStackTrace()
        }
    }

    fun requestPackageInfo() {
        try {
            val byteBuffer = ByteBuffer.allocate(262144)
            byteBuffer.put(ControlMessageType.TYPE_GET_PACKAGES_INFO.type.toByte())
            // The request is the single type byte.
            controlSocket?.outputStream?.let { stream ->
                stream.write(byteBuffer.array(), 0, byteBuffer.position())
                stream.flush()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not reqest package info: $e")
            e.printStackTrace()
        }
    }

    /**
     * The running flag is checked and set under the mutex, so concurrent start() calls launch the
     * server loop once; a start() during a stop is refused rather than queued.
     */
    suspend fun start() {
        Log.d(TAG, "startStopPair>>>>>>>>>>>" + "start()")
        mutex.withLock {
            if (running) {
                Log.d(TAG, "already running")
                return
            }
            if (stopping) {
                Log.w(TAG, "Start called while trying to stop. Try again later!")
                return
            }
            running = true
        }
        Log.d(TAG, "running=$running vs controlSocketConnected=$controlSocketConnected vs serverLaunched=$serverLaunched")
        withContext(Dispatchers.Main) {
            startServerLoop(this@ServerExecConnection)
        }
        Log.d(TAG, "startStopPair>>>>>>>>>>>" + "started()")
    }

    suspend fun stop() {
        Log.d(TAG, "startStopPair<<<<<<<<<<<<<<<<" + "stop()")
        // Only one stop() proceeds at a time; a second call returns at once without waiting for
        // the first to finish.
        mutex.withLock {
            if (stopping) {
                Log.w(TAG, "Already trying to stop...")
                return
            }
            stopping = true
        }
        // Cleared outside the mutex, before the stop sequence, so that the loops can see it while
        // the stop work runs on the IO dispatcher.
        keepRunning = false
        Log.d(TAG, "stop called")
        withContext(Dispatchers.IO) {
            ServerExecConnectionStop3(this@ServerExecConnection)()
        }
        // Reset only after the stop sequence returns, which is what makes start() possible again.
        mutex.withLock {
            stopping = false
        }
        Log.d(TAG, "startStopPair<<<<<<<<<<<<<<<<" + "stopped()")
    }

    companion object {
        val TAG = "exec_connection"
    }
}
