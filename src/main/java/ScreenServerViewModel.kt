/*
 * Runs a screen-mirroring session with an attached device over adb. It pushes a bundled server
 * package to the device, opens an adb forward tunnel, launches the server with app_process, and
 * connects a video socket and a control socket to it. startScreenRecord reads a device-info block
 * and then a stream of header-prefixed video packets. Each packet is queued for the
 * SampleExtractor consumer and, while a MediaMuxer track exists, also written to an MP4 file;
 * meanwhile a child coroutine reads device messages from the control socket. Volatile flags and
 * socket fields are shared by the handler thread, IO coroutines and UI callers, with sampleLock
 * guarding the queue and muxerLock guarding muxer and trackIndex.
 */
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.MotionEvent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.screencap.H264Sample
import eu.dranovo.hackendebug.screencap.SampleExtractor
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.readExactly

import java.io.BufferedInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * The device value may be null and is passed unchanged to every adb command. Recording works by
 * startRecording creating a muxer and restarting the session, so that the next media-format header
 * adds the video track.
 */
class ScreenServerViewModel(val app: Application, val device : AndroidDevice?) : AndroidViewModel(app), SampleExtractor {


    companion object {

        val TAG = "ScreenServerViewModel"

        /**
         * Upper bound, 1048576 bytes (1 MiB), on a control-message length read from the device; a
         * larger length ends the read loop instead of allocating that many bytes.
         */
        const val MAX_REASONABLE_CONTROL_MESSAGE_LENGTH = 1048576

        /**
         * Posted to onError when the server launch command returns 134.
         */
        val ERROR_134_ABORT = "134 Abort"
        val ERROR_VIDEO_SOCKET_READ_TIMEOUT = "video socket read timeout"
        val ERROR_CONTROL_SOCKET_READ_TIMEOUT = "control socket read timeout"

        /**
         * Abstract socket name on the device; both the forward and the reverse tunnels address it
         * as "localabstract:" plus this name.
         */
        val DEVICE_SOCKET_NAME = "bugjaeger"
        val DEST_DIR = "/data/local/tmp"
        val SCREEN_SERVER_NAME = "bugjaeger_screen_server.apk"
        /**
         * Device path "/data/local/tmp/" plus the package name, used both as the push destination
         * and as the CLASSPATH for app_process.
         */
        val SCREEN_SERVER_PATH = DEST_DIR+'/'+SCREEN_SERVER_NAME
        val SERVER_CLASS = "com.genymobile.scrcpy.Server"

    }

    /**
     * Set by connectToServer and read from IO coroutines by sendControlMessage and
     * startReceivingControlMsgs. While it is null, the !! in sendControlMessage throws inside its
     * try, so the message is dropped with a printed stack trace.
     */
    @Volatile
    var controlSocket: Socket ? = null

    /**
     * Each start() call creates a new thread here; its looper backs the dispatcher that runs
     * initServerConnection, and stopServer quits it.
     */
    var handlerThread : HandlerThread? = null

    /**
     * Non-null only between startRecording and stopRecordingInternal; read and replaced only under
     * muxerLock.
     */
    private var muxer: MediaMuxer? = null
    /**
     * Invoked on an IO coroutine when a second media-format header arrives while a track is
     * already recording.
     */
    @Volatile
    private var onTargetOutputFormatChanged: (() -> Unit)? = null

    /**
     * Becomes true once the forward connection loop exits, and false again after the server launch
     * command returns.
     */
    @Volatile
    var serverOnline = false

    @Volatile
    var serverSocket: ServerSocket? = null
    @Volatile
    var videoSocket: Socket ? = null

    /**
     * Connect timeout for each connection attempt; SOCKET_TIMEOUT_MS is the pause after a failed
     * attempt before the next one.
     */
    val SOCKET_CONNECTION_TIMEOUT_MS = 1000
    val SOCKET_TIMEOUT_MS = 500

    /**
     * Loop condition of the forward connection retries. stopServer clears it, and so does
     * initServerConnection once the server command returns.
     */
    @Volatile
    var keepConnectingToServer = true

    @Volatile
    var keepReceivingVideo = true

    @Volatile
    var keepReceivingControlMsgs = true


    /**
     * These three strings are passed verbatim into the server arguments. start() overwrites them,
     * and startRecording restarts with whatever values they currently hold.
     */
    @Volatile
    var maxSize = "0"
    @Volatile
    var bitRate = "8000000"
    @Volatile
    var maxFps = "60"

    /**
     * Selects forward mode (this app connects out) or reverse mode (this app listens).
     * initServerConnection always sets true, and disableAdbTunnel uses it with port to choose
     * which tunnel to remove.
     */
    @Volatile
    var tunnelForward = true
    @Volatile
    var port = -1

    /**
     * Device screen size taken from the info block; reported to the consumer as the sample size
     * and sent as the screen size in touch messages.
     */
    @Volatile
    var initialRecordingWidth = -1
    @Volatile
    var initialRecordingHeight = -1

    /**
     * Decoded frame size reported by the consumer through setExtractedFrameSize; sendTouch scales
     * touch points into this size. It stays -1 until reported.
     */
    @Volatile
    var frameHeight = -1
    @Volatile
    var frameWidth = -1

    /**
     * FIFO of received packets, filled by the video loop and drained by getNextSample. It is
     * cleared before each stream starts and in stopServer.
     */
    private val sampleQueue = LinkedList<H264Sample>()
    private val sampleLock: Any = Any()
    /**
     * -1 means no track has been added to the current muxer. processMediaFormat sets it from
     * addTrack and stopRecordingInternal resets it.
     */
    private var trackIndex = -1

    val muxerLock: Any = Any()

    private fun addSample(sample: H264Sample) {
        synchronized(sampleLock) { sampleQueue.add(sample) }
    }
    /**
     * Removes the tunnel that tunnelForward says is in place: a reverse tunnel is keyed by the
     * device socket name, a forward tunnel by the local tcp port. The command result is only
     * logged.
     */
    private fun disableAdbTunnel(adbClient: AdbClient) {
        Log.d(TAG, "Disabling ADB tunnel")
        if(!tunnelForward) {
            val socketName = "localabstract:" + DEVICE_SOCKET_NAME
            Log.d(TAG, "removed adb reverse=" + adbClient.execAdbCommand(device, "reverse", "--remove", socketName))
        } else {
            val socketName = "tcp:" + port
            Log.d(TAG, "removed adb foward=" + adbClient.execAdbCommand(device, "forward", "--remove", socketName))
        }
    }

    /**
     * Reads the media format from screen-record server stream and configures the
     * muxer if needed.
     */
    private fun processMediaFormat(videoStream: InputStream) {

        // The config block is four big-endian ints: width, height, and the byte lengths of two
        // codec-specific data blocks that follow it at once. For example, sizes 20 and 8 mean 16 +
        // 20 + 8 bytes are consumed before the next packet header.
        val configFrame = ByteBuffer.wrap(videoStream.readExactly(16))
        configFrame.order(ByteOrder.BIG_ENDIAN)

        // These locals shadow the frameWidth and frameHeight fields, which keep the values from
        // setExtractedFrameSize.
        val frameWidth = configFrame.int
        val frameHeight = configFrame.int

        val csd0Size = configFrame.int
        val csd1Size = configFrame.int

        val csd0 = ByteBuffer.wrap(videoStream.readExactly(csd0Size))
        val csd1 = ByteBuffer.wrap(videoStream.readExactly(csd1Size))

        // Holding muxerLock keeps startRecording and stopRecording from replacing the muxer while
        // a track is being added.
        synchronized(muxerLock) {
            val muxer = muxer
            if (muxer != null) {
                // First format since this muxer was created: add the single video track and start
                // the muxer. MediaMuxer needs every track added before start(), and the video loop
                // writes samples only once trackIndex is no longer -1.
                if (trackIndex == -1) {

                    val targetBitrate = try {
                        bitRate.toInt()
                    } catch (ex: Exception) {
                        8000000
                    }

                    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight)
                    // The muxer needs both codec-specific data buffers to write the AVC track
                    // header.
                    format.setByteBuffer("csd-0",csd0)
                    format.setByteBuffer("csd-1", csd1)

                    format.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        2130708361
                    )

                    format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate)
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)

                    format.setString(
                        MediaFormat.KEY_MIME,
                        MediaFormat.MIMETYPE_VIDEO_AVC
                    )

                    format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000)

                    trackIndex = muxer.addTrack(format)

                    muxer.start()
                    isRecordingVideo.postValue(true)
                } else {
                    stopRecordingInternal()
                    val recordingChangedListener = onTargetOutputFormatChanged
                    if (recordingChangedListener != null) {
                        viewModelScope.launch(Dispatchers.IO) {
                            Log.d(TAG, "Target output format changed while recording")
                            recordingChangedListener.invoke()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the initial info block (device name, width and height) sent by the server.
     */
    private fun readDeviceInfo(videoStream: InputStream): ScreenRecordDeviceInfo {
        // Info block of 68 bytes: a 64-byte zero-padded name, then two 16-bit sizes.
        val infoBlockSize = 68;
        val deviceInfoBlock = videoStream.readExactly(infoBlockSize)
        val deviceNameRaw = deviceInfoBlock.slice(0..63)
        // Every zero byte is dropped, not just trailing padding; the rest is decoded as UTF-8 and
        // trimmed.
        val deviceName: String = deviceNameRaw.filter{ b -> b.toInt() != 0}.toByteArray().decodeToString().trim()

        val deviceWidthHeightBuffer= ByteBuffer.allocate(2)
        deviceWidthHeightBuffer.order(ByteOrder.BIG_ENDIAN)
        // The two bytes are put in swapped order into a big-endian buffer, so byte 64 is the low
        // byte. For example, byte 64 = 0x38 and byte 65 = 0x04 give 0x0438 = 1080. getShort is
        // signed, so values above 32767 come out negative.
        deviceWidthHeightBuffer.put(deviceInfoBlock[65])
        deviceWidthHeightBuffer.put(deviceInfoBlock[64])
        val screenWidth = deviceWidthHeightBuffer.getShort(0)

        val deviceHeightBuffer= ByteBuffer.allocate(2)
        deviceHeightBuffer.order(ByteOrder.BIG_ENDIAN)
        deviceHeightBuffer.put(deviceInfoBlock[67])
        deviceHeightBuffer.put(deviceInfoBlock[66])
        val screenHeight = deviceHeightBuffer.getShort(0)

        return ScreenRecordDeviceInfo(deviceName, screenWidth, screenHeight)
    }

    /**
     * Serializes one message as a type byte followed by type-specific fields in a 0x40000-byte
     * (256 KiB) buffer, then writes only the bytes up to position(). Fields a type needs are read
     * with !!, so a missing field throws before the write and reaches the caller. A fresh
     * ByteBuffer is already big-endian, so the order calls keep that default.
     */
    fun sendControlMessage(message: ControlMessage) {
        val buffer = ByteBuffer.allocate(0x40000)
        buffer.put(message.type.type.toByte())
        when(message.type) {
            // Keycode layout is type, action, keycode, repeat and metaState: 1 + 1 + 4 + 4 + 4 =
            // 14 bytes.
            ControlMessageType.TYPE_INJECT_KEYCODE -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(message.action!!.toByte())
                buffer.putInt(message.keycode!!)
                buffer.putInt(message.repeat!!)
                buffer.putInt(message.metaState!!)
            }

            // Text is the type byte followed by the raw UTF-8 bytes, with no other fields.
            ControlMessageType.TYPE_INJECT_TEXT -> {
                buffer.put(message.text!!.encodeToByteArray())
            }
            // Touch layout totals 28 bytes: type 1, action 1, pointer id 8, x 4, y 4, screen width
            // 2, screen height 2, pressure 2, buttons 4. Width and height are truncated to 16
            // bits.
            ControlMessageType.TYPE_INJECT_TOUCH_EVENT -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(message.action!!.toByte())
                buffer.putLong(message.pointerId!!)
                buffer.putInt(message.position!!.point.x)
                buffer.putInt(message.position!!.point.y)
                buffer.putShort(message.position!!.size.width.toShort())
                buffer.putShort(message.position!!.size.height.toShort())
                buffer.putShort(message.pressure!!)
                buffer.putInt(message.buttons!!)
            }

            // The kill message is just the type byte.
            ControlMessageType.TYPE_KILL_SERVER -> {
                buffer.order(ByteOrder.BIG_ENDIAN)

            }
            else -> throw(NotImplementedError())
        }
        // Write and flush failures are caught and printed here, so callers cannot see a failed
        // send.
        try {
            val os = controlSocket!!.getOutputStream()
            os.write(buffer.array(), 0, buffer.position())
            os.flush()
        }catch(ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Blocks the calling thread until the kill message has been written on the IO dispatcher, then
     * stops the control read loop.
     */
    private fun sendKillMessage() {
        runBlocking(Dispatchers.IO) {
            Log.d(TAG, "sending kill message")
            try {
                sendControlMessage(ControlMessage(type = ControlMessageType.TYPE_KILL_SERVER))
                keepReceivingControlMsgs = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Stores the settings and starts a fresh HandlerThread. initServerConnection then runs on a
     * dispatcher backed by that thread's looper, so its adb commands stay off the caller's thread.
     */
    fun start(maxSize:String = "0", bitRate:String="8000000", maxFps:String="60") {
        Log.d(TAG, "start(): maxSize=$maxSize | bitrate=$bitRate | maxFps=$maxFps")
        this.maxSize = maxSize
        this.bitRate = bitRate
        this.maxFps = maxFps
        handlerThread =
            HandlerThread("screenServerThread").apply { start() }

        val screenServerCoroutineScope = Handler(handlerThread!!.looper)

        viewModelScope.launch() {
            withContext(screenServerCoroutineScope.asCoroutineDispatcher()) {

                initServerConnection(app, device, maxSize, bitRate, maxFps)

            }

        }

    }

    /**
     * Callers hold muxerLock. stop() and release() each have their own try, so release() still
     * runs when stop() throws, for example on a muxer that was never started. Resetting trackIndex
     * lets the next muxer's first format add a track.
     */
    private fun stopRecordingInternal() {
        val muxer = muxer
        if (muxer != null) {
            try {
                muxer.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                muxer.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this@ScreenServerViewModel.muxer = null
        }
        trackIndex = -1
        isRecordingVideo.postValue(false)
    }

    /**
     * Order matters here. The flags are cleared first so the loops exit, and the kill message goes
     * out while the control socket is still open. The sockets are closed next, which makes reads
     * blocked on them throw and end their loops. Only then are the tunnel removed and the handler
     * thread quit.
     */
    private fun stopServer() {
        keepConnectingToServer = false
        keepReceivingVideo = false
        keepReceivingControlMsgs = false

        sendKillMessage()

        try {
            videoSocket?.close()
            videoSocket = null
        } catch ( e: Exception) {
            e.printStackTrace()
        }
        try {
            controlSocket?.close()
            controlSocket = null
        } catch ( e: Exception) {
            e.printStackTrace()
        }

        try {
            serverSocket?.close()
            serverSocket = null
        } catch ( e: Exception) {
            e.printStackTrace()
        }
        val adbClient = AdbClient(AdbServerService.getClientToken(getApplication()))

        disableAdbTunnel(adbClient)


        try {
            handlerThread?.quit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Prevents the consumer from reading packets left over from the session just stopped.
        synchronized(sampleLock) { sampleQueue.clear() }
        Log.d(TAG, "stopServer executed")
    }


    /**
     * Tries each port from fromPort to toPort inclusive (17 ports by default) and returns the
     * first one for which the forward command returned 0, or -1 if all attempts failed.
     */
    fun adbForward(adbClient: AdbClient, device: AndroidDevice?, fromPort:Int=27183, toPort:Int=27199) : Int{

        val listener = object: AdbClient.AdbResultListener { override fun onAdbResult(result: String) { Log.d(TAG, "reverse result: "+result) } };

        for (port in fromPort..toPort) {

            val portStr = "tcp:$port"
            val socketName = "localabstract:" + DEVICE_SOCKET_NAME
            Log.d(TAG, "trying to forward "+device+" on port "+port)
            if(adbClient.execAdbCommand(listener, device, "forward", portStr, socketName) == 0) {
                Log.d(TAG, "forward result --list: "+adbClient.execAdbCommand(device, "forward", "--list"))
                return port
            }
        }

        return -1

    }

    /**
     * For each port, sets a reverse tunnel and confirms it by opening a local socket to that port.
     * A failing reverse command returns -1 at once without trying further ports; a failed
     * connection removes the tunnel and moves on to the next port.
     */
    fun adbReverse(adbClient: AdbClient, device: AndroidDevice?, fromPort:Int=27183, toPort:Int=27199) : Int {

        val listener = object: AdbClient.AdbResultListener { override fun onAdbResult(result: String) { Log.d(TAG, "reverse result: "+result) } };


        for (port in fromPort..toPort) {

            val portStr = "tcp:$port"
            val socketName = "localabstract:" + DEVICE_SOCKET_NAME

            if(adbClient.execAdbCommand(listener, device, "reverse", socketName, portStr) != 0) {
                return -1
            }

            try {
                val testSocket = Socket(InetAddress.getLocalHost(), port)
                Log.d(TAG, "Reverse socket connected succesfully on port "+port+": "+testSocket.isConnected)
                testSocket.close()
                return port

            } catch (e: Exception) {
                e.printStackTrace()
                // remove the reverse tunnel before trying the next port
                adbClient.execAdbCommand(listener, device, "reverse", "--remove", "localabstract:"+DEVICE_SOCKET_NAME)
            }

        }

        return -1

    }


    /**
     * In reverse mode, listens on port and accepts two connections with no timeout, the first as
     * video and the second as control. In forward mode, retries the connection until it succeeds
     * or keepConnectingToServer is cleared.
     */
    @Throws(IOException::class)
    fun connectToServer(port: Int, tunnelForward: Boolean) {

        if (!tunnelForward) {

            Log.d(TAG, "reverse configured...starting listening for connection from server")

            serverSocket = ServerSocket(port)
            videoSocket = serverSocket!!.accept();
            controlSocket = serverSocket!!.accept()

            Log.d(TAG, "reverse client connected: " + videoSocket?.inetAddress)
            return

        } else {

            Log.d(TAG, "forward configured...trying to connect to server at port: " + port)
            keepConnectingToServer = true
            // first, connect to the video socket

            while (keepConnectingToServer) {
                try {

                    // A new Socket is made for each attempt, because a Socket whose connect failed
                    // cannot be connected again.
                    videoSocket = Socket()

                    videoSocket?.connect(
                        InetSocketAddress(
                            InetAddress.getLocalHost(),
                            port
                        ), SOCKET_CONNECTION_TIMEOUT_MS)

                    // read single byte to check connection

                    val buf = ByteArray(1)

                    // A read returning fewer than 1 byte (end of stream) counts as failure, which
                    // leads to a retry after SOCKET_TIMEOUT_MS.
                    if(videoSocket!!.getInputStream().read(buf) < 1) throw IOException("No data received from video socket")

                    Log.d(TAG, "Connected to video socket " + videoSocket?.inetAddress + " and received byte")

                    // The control connection is opened only after the video byte has arrived, to
                    // the same port, so the two connections are made in video-then-control order.
                    controlSocket = Socket()
                    controlSocket?.connect(
                        InetSocketAddress(
                            InetAddress.getLocalHost(),
                            port
                        ), SOCKET_CONNECTION_TIMEOUT_MS
                    )

                    Log.d(TAG, "Connected to control socket")

                    val adbClient = AdbClient(AdbServerService.getClientToken(getApplication()))

                    // the tunnel is no longer needed once both sockets are connected
                    disableAdbTunnel(adbClient)

                    break

                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        videoSocket?.close()
                    } catch (ce: Exception) {
                        ce.printStackTrace()
                    }
                    Thread.sleep(SOCKET_TIMEOUT_MS.toLong())
                }
            }

            serverOnline = true
            return
        }
    }


    /**
     * Same fallback as processMediaFormat: a bitRate that is not a number gives 8000000.
     */
    override fun getBitrate(): Int {
        return try {
            bitRate.toInt()
        } catch (ex: Exception) {
            8000000
        }

    }

    /**
     * Returns the oldest queued sample, or null when the queue is empty.
     */
    override fun getNextSample(): H264Sample? {
        synchronized(sampleLock) {
            if (sampleQueue.size <= 0) return null
            return sampleQueue.removeAt(0);
        }
    }

    override fun getSampleCount(): Int {
        synchronized(sampleLock) {
            return sampleQueue.size
        }
    }


    /**
     * The reported sample size is the device screen size from the info block, not the size in the
     * media-format headers.
     */
    override fun getSampleHeight(): Int {
        return initialRecordingHeight
    }

    override fun getSampleWidth(): Int {
        return initialRecordingWidth
    }

    /**
     * Called by the sample consumer with the decoded frame size; sendTouch scales touch points
     * with these values.
     */
    override fun setExtractedFrameSize(width: Int, height: Int) {
        frameWidth = width
        frameHeight = height
    }


    /**
     * Copies the bundled package to the cache, pushes it, opens a forward tunnel and starts
     * startScreenRecord. It then runs the server launch command. Once that command returns,
     * serverOnline and keepConnectingToServer are cleared, which ends any connection retries still
     * running.
     */
    suspend fun initServerConnection(application: Application, device: AndroidDevice?, maxSize:String = "0", bitRate:String="8000000", maxFps:String="60") {

        val serverApk = File(application.cacheDir.absolutePath, SCREEN_SERVER_NAME)

        //copy apk to cache

        application.assets.open("bugjaeger_screen_server.apk").use { input -> FileOutputStream(serverApk).use { output -> input.copyTo(output) } }



        val adbClient = AdbClient(AdbServerService.getClientToken(getApplication()))

        // The push and ls results are only logged; a failed push is not detected at this point.
        val res = adbClient.execAdbCommand(device, "push", serverApk.absolutePath, SCREEN_SERVER_PATH)

        Log.d(TAG, "tst screencap result=" + res)

        val res2 = adbClient.execAdbCommand(device, "shell", "ls", "/data/local/tmp")
        Log.d(TAG, "tst screencap result: " + res2)


        tunnelForward = true

        port = adbForward(adbClient, device);

        Log.d(TAG, "found port: "+port+ " for device "+device)

        if(port == -1) {
            Log.d(TAG, "Could not find port to forward")
            onError.postValue("Could not find available port to connect")
            return
        }


        // Launched before the server command so the connection loop is already retrying while the
        // server starts. startScreenRecord moves itself onto the IO dispatcher.
        viewModelScope.launch() {
            startScreenRecord(port, tunnelForward)
        }

        Log.d(TAG, "Before launching server")
        // A result of 134 is reported as ERROR_134_ABORT; any other result is only logged.
        val adbResult = launchScreenrecordServer(adbClient, device, tunnelForward, maxSize, bitRate, maxFps)
        if(adbResult == 134) onError.postValue(ERROR_134_ABORT)

        serverOnline = false
        keepConnectingToServer = false

        Log.d(TAG, "After launching server..cleanup and try again?")

    }

    /**
     * Runs app_process with CLASSPATH set to the pushed package and passes the server class, a
     * fixed version string and key=value options built from the arguments. Returns the command's
     * result code.
     */
    fun launchScreenrecordServer(adbClient: AdbClient, device: AndroidDevice?, tunnelForward:Boolean=false, maxSize: String = "0", bitRate: String = "8000000", maxFps: String = "60"): Int {

        val launchScreenServerResultListener = object: AdbClient.AdbResultListener { override fun onAdbResult(result: String) { Log.d(TAG, "launch sreen server result: "+result) } };

        val resLaunch = adbClient.execAdbCommand(launchScreenServerResultListener, device, "shell",
            "CLASSPATH="+SCREEN_SERVER_PATH, "app_process", "/", SERVER_CLASS, "1.17", "log_level=debug",
            "max_size=${maxSize}", "video_bit_rate=${bitRate}", "max_fps=${maxFps}", "tunnel_forward=${tunnelForward.toString()}",
            "control=true", "display_id=0", "audio=false", "lock_video_orientation=-1", "power_off_on_close=false",
            "clipboard_autosync=true", "downsize_on_error=true", "cleanup=true", "send_device_meta=true",
            "send_frame_meta=true", "video_source=display"
       )

        Log.d(TAG, "Launch screen server result = " + resLaunch)

        return resLaunch
    }

    /**
     * Sends only a key-down event for the code, on an IO coroutine so the socket write stays off
     * the caller's thread.
     */
    fun sendKeycode(code: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            Log.d(TAG, "sending control message: " + code)
            try {
                sendControlMessage(ControlMessage(type = ControlMessageType.TYPE_INJECT_KEYCODE,
                    metaState = 0, action = AKEY_EVENT_ACTION_DOWN, keycode = code, repeat = 0))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The event values are copied before the coroutine starts, because the MotionEvent may be
     * recycled once the touch callback returns. Only pointer index 0 is used.
     */
    fun sendTouch(event: MotionEvent, surfaceWidth: Int, surfaceHeight: Int, surfaceLeft: Int, surfaceTop: Int) {
        val action = event.action
        val x = event.x
        val y = event.y
        val pointerId = event.getPointerId(0).toLong()
        val pressure = event.pressure

        viewModelScope.launch(Dispatchers.IO) {
            // map the touch point from surface coordinates to frame coordinates,
            // taking the letterbox borders around the frame into account
            val offsetX: Int
            val offsetY: Int
            // Works out the letterbox border of an aspect-fit frame. For example, a 1080x2400
            // frame in a 1000x1000 surface gives scaledWidth 1000*1080/2400 = 450 and offsetX
            // (1000-450)/2 = 275.
            if (frameWidth * surfaceHeight > frameHeight * surfaceWidth) {
                val scaledHeight = surfaceWidth * frameHeight / frameWidth
                offsetY = (surfaceHeight - scaledHeight) / 2
                offsetX = 0
            } else {
                val scaledWidth = surfaceHeight * frameWidth / frameHeight
                offsetX = (surfaceWidth - scaledWidth) / 2
                offsetY = 0
            }

            // Continuing that example, a touch at x = 500 with surfaceLeft 0 maps to
            // (500-275)/(1000-550)*1080 = 540. The division is in floating point because x and y
            // are Float.
            val targetY = ((y - surfaceTop - offsetY) / (surfaceHeight - offsetY * 2) * frameHeight).toInt()
            val targetX = ((x - surfaceLeft - offsetX) / (surfaceWidth - offsetX * 2) * frameWidth).toInt()

            // The size field carries the device screen size from the info block.
            val position = Position(Point(targetX, targetY), Size(initialRecordingWidth, initialRecordingHeight))

            // Pressure from 0..1 is scaled to 16 bits: 0.5 gives 32768, and 1.0 gives 65536, which
            // is clamped to 0xffff; toShort() keeps the bit pattern and reads as -1.
            val message = ControlMessage(type = ControlMessageType.TYPE_INJECT_TOUCH_EVENT, action = action,
                buttons = 0, pointerId = pointerId, pressure = (pressure * 65536f).toInt().coerceIn(0, 0xffff).toShort(), position = position)
            try {
                sendControlMessage(message)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Runs on the IO dispatcher: connect, read the info block, start the control reader, then run
     * the video loop until it ends. If the info block cannot be read, serverFailedToStart is
     * posted and the function returns. Any other exception is logged and its text posted to
     * onError.
     */
    suspend fun startScreenRecord(port:Int, tunnelForward : Boolean) {
        withContext(Dispatchers.IO) {

            Log.d(TAG, "launching server")

            try {
                connectToServer(port, tunnelForward)

                val videoStream = videoSocket!!.getInputStream()

                BufferedInputStream(videoStream, 2048).use { videoStream2 ->

                    val deviceInfoResult = try {
                        readDeviceInfo(videoStream2)
                    } catch(ex: Exception) {
                        ex.printStackTrace()
                        serverFailedToStart.postValue(true)
                        return@withContext
                    }
                    Log.d(TAG, "read device info " + deviceInfoResult)

                    initialRecordingWidth = deviceInfoResult.width.toInt()
                    initialRecordingHeight = deviceInfoResult.height.toInt()

                    // Launched as a child of the withContext scope, so startScreenRecord does not
                    // return until the control reader has also finished.
                    launch {
                        startReceivingControlMsgs() {
                            msg -> Log.d(TAG, "on message: TODO:"+msg)
                        }
                    }

                    videoStreamStarted.postValue(true)

                    serverFailedToStart.postValue(false)

                    // Clears the queue before the loop so the consumer sees no samples from a
                    // previous session.
                    synchronized(sampleLock) { sampleQueue.clear() }

                    Log.d(TAG, "after read info videoSocket=" + videoSocket?.isConnected + " | is = " + videoSocket?.isInputShutdown)

                    // Blocks until keepReceivingVideo is cleared or a read throws an IOException.
                    // Afterwards use closes the buffered stream and, with it, the socket stream.
                    startReceivingVideoStream(videoStream2)


                    Log.d(TAG, "Done receiving video stream")

                    videoStreamStarted.postValue(false)

                }

            } catch(ex: Exception) {
                ex.printStackTrace()
                logException(ex)
                onError.postValue(ex.toString())
            }

        }
    }

    /**
     * Stops the server first, then finalizes any recording under muxerLock; stopServer never
     * touches the muxer.
     */
    fun stop() {
        stopServer()
        stopRecording()
    }

    /**
     * Takes muxerLock so finalizing cannot interleave with the video loop's writeSampleData.
     */
    fun stopRecording() {

        Log.d(TAG, "tst recording: stopRecording()")

        synchronized(muxerLock) {

            stopRecordingInternal()

        }
    }

    /**
     * postValue is used for these flags because they are updated from background threads.
     */
    val videoStreamStarted: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }
    val controlMessagesStreamStarted: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }


    /**
     * Each frame is one type byte, a 4-byte big-endian length, then that many bytes decoded as
     * UTF-8. A read error or an oversized length ends the loop. When the loop ends, use closes the
     * socket's input stream, which also closes the socket, so later sends fail inside
     * sendControlMessage's catch.
     */
    suspend fun startReceivingControlMsgs(onMessage : (DeviceMessage) -> Unit) {

        withContext(Dispatchers.IO) {

            try {
            controlSocket!!.getInputStream().use { controlInputStream ->
                keepReceivingControlMsgs = true
                controlMessagesStreamStarted.postValue(true)
                while (keepReceivingControlMsgs) {

                    val type =
                        try {
                            controlInputStream.readExactly(1)[0]
                        } catch (e: Exception) {
                            e.printStackTrace()
                            break;
                        }

                    val msgLength = try {
                        val msgLengthBuffer = ByteBuffer.wrap(controlInputStream.readExactly(4))
                        msgLengthBuffer.order(ByteOrder.BIG_ENDIAN)
                        msgLengthBuffer.int

                    } catch (e: Exception) {
                        e.printStackTrace()
                        break;
                    }

                    if (msgLength > MAX_REASONABLE_CONTROL_MESSAGE_LENGTH) {
                        Log.e(TAG, "Received unrealistic size of control message: " + msgLength)
                        break;
                    }

                    val msg = try {
                        controlInputStream.readExactly(msgLength).decodeToString()
                    } catch (e: Exception) {
                        break;
                    }

                    Log.d(TAG, "read message: " + msg)

                    // A type 0 message is treated as clipboard text and becomes the local primary
                    // clip. Every message, of any type, is then passed to onMessage on this IO
                    // thread.
                    if (type == 0.toByte()) {
                        val clipboardManager = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Target device clip text", msg))
                    }

                    onMessage(DeviceMessage(type, msg))

                }
                }
            } catch (e : Exception) {
                e.printStackTrace()
            }
            Log.d(TAG, "Done receiving control messages")

            controlMessagesStreamStarted.postValue(false)

        }

    }


    fun startReceivingVideoStream(stream : InputStream) {

        // One header array is reused for every packet.
        val headerBuffer = ByteArray(16)

        keepReceivingVideo = true
        while (keepReceivingVideo) {
            // Each packet is preceded by a 16-byte header: PTS (8 bytes), packet size (4 bytes)
            // and flags (4 bytes). A header with all fields set to -1 announces a new media format.
            try {


                stream.readExactly(headerBuffer, 16);
                val headerBufferWrapped = ByteBuffer.wrap(headerBuffer)
                headerBufferWrapped.order(ByteOrder.BIG_ENDIAN)
                val pts = headerBufferWrapped.getLong()
                val packetSize = headerBufferWrapped.getInt()
                val packetFlags = headerBufferWrapped.getInt()


                // All three fields set to -1 mark a config block, which processMediaFormat reads
                // from the same stream before the next header.
                if(pts == -1L && packetSize == -1 && packetFlags == -1) {
                    processMediaFormat(stream)
                    continue

                }

                // PTS and flags go from the header straight into the BufferInfo given to the
                // muxer.
                val info = MediaCodec.BufferInfo().apply {
                    presentationTimeUs = pts
                    size = packetSize
                    offset = 0
                    flags = packetFlags
                }


                try {


                    val buffer = stream.readExactly(packetSize)

                    // Every packet is queued for the consumer, whether or not a recording is
                    // running.
                    addSample(H264Sample(buffer, info))

                    // The first read of trackIndex avoids wrapping the buffer when no recording is
                    // running. The second check inside the lock covers a recording stopped in
                    // between.
                    val ti =
                        synchronized(muxerLock) { return@synchronized trackIndex }

                    if (ti != -1) {

                        val data =
                            ByteBuffer.wrap(buffer)

                        run {
                            synchronized(muxerLock) {
                                val m = muxer
                                if (m != null && trackIndex != -1) {
                                    m.writeSampleData(trackIndex, data, info)
                                }
                            }
                        }
                    }

                }  catch ( e : SocketTimeoutException) {
                    e.printStackTrace()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break;
            }

        }

        Log.d(TAG, "Stopped receiving video")

    }

    /**
     * Under muxerLock, if no muxer exists yet, stops the running server, creates an MP4 muxer on
     * the descriptor and starts a new session with the current settings, so the new session's
     * first format header adds the track. If a muxer already exists, only the callback is
     * replaced.
     */
    @Throws(IOException::class)
    fun startRecording(outFd: FileDescriptor, onTargetOutputFormatChanged: (()->Unit)) {
        Log.d(TAG, "tst recording: startRecording()")

        synchronized(muxerLock) {
            this.onTargetOutputFormatChanged = onTargetOutputFormatChanged

            if (muxer == null) {
                stopServer()
                this.muxer = MediaMuxer(outFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

                start(maxSize, bitRate, maxFps)

            }
        }

        Log.d(TAG, "tst recording: startRecording() end")

    }


    /**
     * Becomes true after muxer.start() and false in stopRecordingInternal.
     */
    val isRecordingVideo: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }
    /**
     * True when the info block cannot be read; set to false once the stream has started.
     */
    val serverFailedToStart: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }
    /**
     * Has no initial value. It receives exception text, ERROR_134_ABORT, or the message for no
     * available port.
     */
    val onError: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }


    /**
     * Same as the descriptor variant, but the muxer writes to a file path.
     */
    @Throws(IOException::class)
    fun startRecording(videoPath: String, onTargetOutputFormatChanged: (()->Unit)) {

        synchronized(muxerLock) {
            this.onTargetOutputFormatChanged = onTargetOutputFormatChanged

            if (muxer == null) {

                stopServer()
                this.muxer = MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

                start(maxSize, bitRate, maxFps)
            }
        }

    }

}
