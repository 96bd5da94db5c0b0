/*
 * Mirrors, and can record, a target device's screen over ADB. initServerConnection pushes a
 * bundled server APK to the device, maps a free local port to the device socket with adb forward,
 * and starts startScreenRecord before launching the server through app_process. Once both sockets
 * connect, video packets feed a sample queue for SampleExtractor consumers, and, after a format
 * packet has added a track, an MP4 MediaMuxer. The control socket carries key and touch injections
 * out and device messages in. The volatile flags and sockets are shared across the handler thread,
 * IO coroutines and UI callers; muxerLock guards the muxer state and sampleLock guards the queue.
 */
package unnamed

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.screencap.H264Sample
import eu.dranovo.hackendebug.screencap.SampleExtractor
import eu.dranovo.hackendebug.utils.ScreenRecordDeviceInfo
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.readExactly
import java.io.BufferedInputStream
import java.io.File
import java.io.FileDescriptor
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
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The device may be null; it is passed unchanged to every AdbClient command. Implementing
 * SampleExtractor lets a consumer pull received frames through getNextSample without touching the
 * sockets.
 */
class ScreenServerViewModel(val app: Application, val device: AndroidDevice?) :
    AndroidViewModel(app), SampleExtractor {

    /**
     * Set true in connectToServer once the forward-mode handshake loop ends, and false again when
     * the server launch command returns in initServerConnection.
     */
    @Volatile
    var serverOnline = false

    @Volatile
    var videoSocket: Socket? = null

    @Volatile
    var controlSocket: Socket? = null

    @Volatile
    var serverSocket: ServerSocket? = null

    /**
     * Used as the connect timeout for each attempt in connectToServer.
     */
    val SOCKET_CONNECTION_TIMEOUT_MS = 1000
    /**
     * Used only as the sleep between connect retries, not as a socket read timeout.
     */
    val SOCKET_TIMEOUT_MS = 500

    /**
     * Cleared by stopServer and after the server process exits, which ends the forward-mode retry
     * loop in connectToServer.
     */
    @Volatile
    var keepConnectingToServer = true

    /**
     * Checked once per packet, so clearing it alone does not interrupt a blocked read; stopServer
     * also closes the socket for that.
     */
    @Volatile
    var keepReceivingVideo = true

    /**
     * Reset to true when the control loop starts, so a flag cleared by an earlier stop does not
     * block a new session.
     */
    @Volatile
    var keepReceivingControlMsgs = true

    /**
     * The size, bit rate and fps strings are passed verbatim as server arguments; startRecording
     * reuses them when it restarts the stream.
     */
    @Volatile
    var maxSize = "0"

    @Volatile
    var bitRate = "8000000"

    @Volatile
    var maxFps = "60"

    /**
     * True selects adb forward with local outgoing connections, false selects adb reverse with a
     * local ServerSocket; initServerConnection always sets it true.
     */
    @Volatile
    var tunnelForward: Boolean = true

    /**
     * Stays -1 until adbForward finds a port; disableAdbTunnel builds the removal rule from it.
     */
    @Volatile
    var port: Int = -1

    /**
     * Width and height from the device-info header; they size the Position in touch events and are
     * reported through getSampleWidth and getSampleHeight, both -1 before the header arrives.
     */
    @Volatile
    var initialRecordingWidth = -1

    @Volatile
    var initialRecordingHeight = -1

    /**
     * Decoded frame size reported by the consumer through setExtractedFrameSize; sendTouch maps
     * surface coordinates into this space.
     */
    @Volatile
    var frameWidth = -1

    @Volatile
    var frameHeight = -1

    /**
     * A new thread is created on every start() and quit by stopServer.
     */
    var handlerThread: HandlerThread? = null

    /**
     * Both are guarded by muxerLock; trackIndex -1 means no track has been added, so the muxer is
     * not started and no sample may be written.
     */
    private var muxer: MediaMuxer? = null
    private var trackIndex: Int = -1


    /**
     * Posted true right after muxer.start() and false whenever stopRecordingInternal runs.
     */
    val isRecordingVideo: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    val videoStreamStarted: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val controlMessagesStreamStarted: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val onError: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    val serverFailedToStart: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }


    /**
     * Invoked when a second format packet arrives during a recording, after that recording has
     * already been finalized.
     */
    @Volatile
    private var onTargetOutputFormatChanged: (() -> Unit)? = null

    /**
     * If no muxer exists, the running server is stopped and restarted with the last parameters, so
     * a fresh stream can send the format packet that processMediaFormat needs to add the track. If
     * a muxer already exists, only the callback is replaced. stopServer runs while muxerLock is
     * held.
     */
    fun startRecording(outFd: FileDescriptor, onTargetOutputFormatChanged: () -> Unit ) {
        Log.d(TAG, "tst recording: startRecording()")

        synchronized(muxerLock){
            this.onTargetOutputFormatChanged = onTargetOutputFormatChanged

            if (muxer == null) {
                stopServer()
                muxer = MediaMuxer(outFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                start(maxSize, bitRate, maxFps)
            }
        }
        Log.d(TAG, "tst recording: startRecording() end")
    }

    /**
     * Same as the descriptor variant, except the MP4 is written to a file path.
     */
    fun startRecording(videoPath: String, onTargetOutputFormatChanged: () -> Unit) {
        synchronized(muxerLock) {
            this.onTargetOutputFormatChanged = onTargetOutputFormatChanged

            if (muxer == null) {
                stopServer()
                muxer =
                    MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                start(maxSize, bitRate, maxFps)
            }

        }
    }

    fun stopRecording() {
        Log.d(TAG, "tst recording: stopRecording()")
        synchronized(muxerLock) {
            stopRecordingInternal()
        }
    }


    // Must be called on locked muxerLock
    private fun stopRecordingInternal() {
        // stop() and release() each get their own try, so release still runs if stop throws, as
        // MediaMuxer does when it was never started. trackIndex is reset even if there was no
        // muxer.
        muxer?.let { muxer ->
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

            this.muxer = null
        }
        trackIndex = -1
        isRecordingVideo.postValue(false)
    }


    /**
     * The ADB commands in initServerConnection block, so they run on a dedicated HandlerThread
     * looper wrapped as a coroutine dispatcher, not on the main thread. Using viewModelScope
     * cancels the coroutine when the ViewModel is cleared.
     */
    fun start(maxSize: String = "0", bitRate: String = "8000000", maxFps: String = "60") {
        Log.d(
            TAG,
            "start(): maxSize=$maxSize | bitrate=$bitRate | maxFps=$maxFps"
        )

        this.maxSize = maxSize
        this.bitRate = bitRate
        this.maxFps = maxFps

        handlerThread = HandlerThread("screenServerThread")
        handlerThread!!.start()
        val handler = Handler(handlerThread!!.looper)

        this.viewModelScope.launch {
            withContext(handler.asCoroutineDispatcher()) {
                initServerConnection(app, device, maxSize, bitRate, maxFps)
            }
        }
    }

    fun stop() {
        stopServer()
        stopRecording()
    }

    /**
     * Teardown order matters. The loop flags are cleared first so loops exit after their current
     * read, the kill message is written before the control socket is closed, and closing the
     * sockets makes blocked reads in the receive loops throw. The tunnel removal uses the current
     * tunnelForward and port.
     */
    private fun stopServer() {
        keepConnectingToServer = false
        keepReceivingVideo = false
        keepReceivingControlMsgs = false

        sendKillMessage()

        try {
            videoSocket?.close()
            videoSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            controlSocket?.close()
            controlSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            serverSocket?.close()
            serverSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        disableAdbTunnel(AdbClient(AdbServerService.getClientToken(getApplication<Application>())))

        try {
            handlerThread?.quit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        synchronized(sampleLock) {
            sampleQueue.clear()
        }

        Log.d(TAG, "stopServer executed")
    }

    // Send TYPE_KILL_SERVER to the device
    private fun sendKillMessage() {
        // runBlocking makes the caller wait until the write is attempted; the message is just the
        // type byte. sendControlMessage swallows its own write errors, so this catch rarely fires.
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
     * A reverse rule is removed by the device's abstract socket name, a forward rule by the local
     * tcp port.
     */
    private fun disableAdbTunnel(adbClient: AdbClient) {
        Log.d(TAG, "Disabling ADB tunnel");
        if (!tunnelForward) {
            val res = adbClient.execAdbCommand(
                device,
                "reverse",
                "--remove",
                "localabstract:$DEVICE_SOCKET_NAME",
            );
            Log.d(TAG, "removed adb reverse=${res}")
        } else {
            val res = adbClient.execAdbCommand(device, "forward", "--remove", "tcp:$port")
            Log.d(TAG, "removed adb foward=${res}")
        }
    }

    /**
     * In forward mode the server is launched after this starts, so connection attempts repeat
     * every SOCKET_TIMEOUT_MS until one succeeds or keepConnectingToServer is cleared. In reverse
     * mode the first accepted connection becomes the video socket and the second the control
     * socket.
     */
    @Throws(IOException::class)
    fun connectToServer(port: Int, tunnelForward: Boolean) {

        if (tunnelForward) {
            Log.d(TAG, "forward configured...trying to connect to server at port: ${port}");

            keepConnectingToServer = true;

            while (keepConnectingToServer) {
                try {
                    // Closing any sockets left from a failed attempt keeps each retry from leaking
                    // a connection.
                    videoSocket?.close()
                    controlSocket?.close()
                    videoSocket = Socket()
                    videoSocket?.connect(
                        InetSocketAddress(
                            InetAddress.getLocalHost(),
                            port
                        ), SOCKET_CONNECTION_TIMEOUT_MS
                    )

                    // A connect to the forwarded port alone is not taken as proof that the server
                    // is up; the first byte read confirms it. A read of -1 at end of stream raises
                    // an exception and triggers a retry. This byte is discarded before the
                    // device-info header is read.
                    val bytes = ByteArray(1)
                    val read = videoSocket!!.getInputStream().read(bytes)

                    if (read < 1) throw IOException("No data received from video socket")

                    Log.d(TAG, "Connected to video socket ${videoSocket?.inetAddress} and received byte");

                    controlSocket = Socket()
                    controlSocket?.connect(
                        InetSocketAddress(
                            InetAddress.getLocalHost(),
                            port
                        ), SOCKET_CONNECTION_TIMEOUT_MS
                    )

                    Log.d(TAG, "Connected to control socket");

                    // Once both sockets are connected, the forward rule is removed.
                    disableAdbTunnel(AdbClient(AdbServerService.getClientToken(getApplication<Application>())))

                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    Thread.sleep(SOCKET_TIMEOUT_MS.toLong())
                }
            }

            serverOnline = true
        } else {
            Log.d(TAG, "reverse configured...starting listening for connection from server");

            serverSocket = ServerSocket(port)
            videoSocket = serverSocket!!.accept()
            controlSocket = serverSocket!!.accept()

            Log.d(TAG, "reverse client connected: ${videoSocket?.inetAddress}");

        }
    }

    /**
     * Each message is 1 type byte, a 4-byte big-endian length, then that many bytes decoded as
     * UTF-8. For example, 00 00 00 00 05 followed by "hello" gives type 0 and text "hello", which
     * goes to the local clipboard. Any read failure ends the loop, and use closes the stream on
     * exit. The type byte is sign-extended by toInt.
     */
    suspend fun startReceivingControlMsgs(onMessage: (DeviceMessage) -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                controlSocket!!.getInputStream().use { stream ->
                    keepReceivingControlMsgs = true

                    controlMessagesStreamStarted.postValue(true)

                    var type: Int
                    var length: Int
                    var msgText: String
                    var buffer: ByteBuffer

                    while (keepReceivingControlMsgs) {
                        try {
                            type = readExactly(stream, 1)[0].toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            break
                        }

                        try {
                            buffer = ByteBuffer.wrap(readExactly(stream, 4))
                            buffer.order(ByteOrder.BIG_ENDIAN)
                            length = buffer.int
                        } catch (e: Exception) {
                            e.printStackTrace()
                            break
                        }

                        try {
                            msgText = readExactly(stream, length).decodeToString()
                        } catch (e: Exception) {
                            break
                        }

                        Log.d(TAG, "read message: ${msgText}")

                        // Type 0 carries the clipboard text of the target device
                        if (type == 0) {
                            val clipboard =
                                app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                            val clip = ClipData.newPlainText("Target device clip text", msgText)
                            clipboard.setPrimaryClip(clip)
                        }

                        onMessage(DeviceMessage(type, msgText.toString()))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.d(TAG, "Done receiving control messages")
            controlMessagesStreamStarted.postValue(false)
        }
    }

    /**
     * Runs the server class from the pushed APK via app_process, with positional arguments whose
     * meaning is defined by the server; only size, bit rate, fps and tunnelForward vary here. The
     * returned exit code is checked by initServerConnection, where a value of 134 posts
     * ERROR_134_ABORT.
     */
    fun launchScreenrecordServer(
        adbClient: AdbClient,
        device: AndroidDevice?,
        tunnelForward: Boolean = false,
        maxSize: String = "0",
        bitRate: String = "8000000",
        maxFps: String = "60"
    ): Int {
        val callback = LaunchScreenrecordServerCallback()

        val res = adbClient.execAdbCommand(
            callback,
            device,
            "shell",
            "CLASSPATH=$SCREEN_SERVER_PATH",
            "app_process",
            "/",
            SERVER_CLASS,
            "1.17",
            "debug",
            maxSize,
            bitRate,
            maxFps,
            "-1",
            tunnelForward.toString(),
            "-",
            "true",
            "true",
            "0",
            "false",
            "false",
            "-",
            "-"
        )

        Log.d(TAG, "Launch screen server result = ${res}")
        return res
    }

    /**
     * For each port in the range, adds a reverse rule, then checks that a local connection to the
     * port succeeds. On failure the rule is removed and the next port is tried. A non-zero adb
     * result stops the scan at once, and -1 means no port worked.
     */
    fun adbReverse(
        adbClient: AdbClient,
        device: AndroidDevice?,
        fromPort: Int = 27183,
        toPort: Int = 27199
    ): Int {
        val callback = AdbReverseCallback()

        for (port in fromPort..toPort) {
            val reverse = adbClient.execAdbCommand(
                callback,
                device,
                "reverse",
                "localabstract:${DEVICE_SOCKET_NAME}",
                "tcp:${port}"
            )

            if (reverse != 0) break

            try {
                val socket = Socket(InetAddress.getLocalHost(), port)
                Log.d(
                    TAG, "Reverse socket connected succesfully on " +
                            "port ${port}:" +
                            " ${socket.isConnected}"
                )
                socket.close()
                return port
            } catch (e: Exception) {
                e.printStackTrace()
                adbClient.execAdbCommand(
                    callback,
                    device,
                    "reverse",
                    "--remove",
                    "localabstract:${DEVICE_SOCKET_NAME}"
                )
                if (port == toPort) break
            }
        }

        return -1
    }

    /**
     * Returns the first port in the range, 17 ports by default, whose adb forward command returns
     * 0, or -1 when all of them fail.
     */
    fun adbForward(
        adbClient: AdbClient,
        device: AndroidDevice?,
        fromPort: Int = 27183,
        toPort: Int = 27199
    ): Int {
        val callback = AdbForwardCallback()

        for (port in fromPort..toPort) {
            Log.d(TAG, "trying to forward ${device} on port ${port}")

            val forward = adbClient.execAdbCommand(
                callback,
                device,
                "forward",
                "tcp:${port}",
                "localabstract:${DEVICE_SOCKET_NAME}"
            )

            if (forward == 0) {
                Log.d(TAG, "forward result --list: ${
                    adbClient.execAdbCommand(
                        device,
                        "forward",
                        "--list",
                    )
                }")

                return port
            }
        }

        return -1
    }

    /**
     * Connects, then reads the 68-byte device header from a 2048-byte buffered stream. Next it
     * starts the control loop as a child coroutine, then runs the video loop on this IO thread.
     * Because withContext waits for its children, this returns only after both the video and
     * control loops end. Errors here are posted to onError.
     */
    suspend fun startScreenRecord(port: Int, tunnelForward: Boolean) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "launching server")

            try {
                connectToServer(port, tunnelForward)

                BufferedInputStream(videoSocket!!.getInputStream(), 2048).use { stream ->

                    try {
                        val deviceInfo = readDeviceInfo(stream)
                        Log.d(TAG, "read device info ${deviceInfo}")

                        initialRecordingWidth = deviceInfo.width
                        initialRecordingHeight = deviceInfo.height
                    } catch (e: Exception) {
                        e.printStackTrace()
                        serverFailedToStart.postValue(true)
                        // Exiting here still closes the video stream through use; the control loop
                        // has not been started yet.
                        return@withContext
                    }

                    // onMessage is a no-op here; clipboard handling inside
                    // startReceivingControlMsgs still applies.
                    launch {
                        startReceivingControlMsgs { }
                    }

                    videoStreamStarted.postValue(true)
                    serverFailedToStart.postValue(false)

                    // Clear any leftover unconsumed samples
                    synchronized(sampleLock) {
                        sampleQueue.clear()
                    }

                    Log.d(
                        TAG,
                        "after read info videoSocket=${videoSocket?.isConnected} | is = ${videoSocket?.isInputShutdown}"
                    )

                    // Reads video till socket closes or
                    // something goes wrong(e.g. also socket closes)
                    startReceivingVideoStream(stream)

                    Log.d(TAG, "Done receiving video stream")

                    videoStreamStarted.postValue(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)

                onError.postValue(e.toString())
            }
        }
    }

    /**
     * Each packet header is 16 big-endian bytes: an 8-byte pts, a 4-byte size and 4-byte flags.
     * For example, 00 00 00 00 00 0F 42 40 | 00 00 10 00 | 00 00 00 01 gives pts 1000000 us, a
     * 4096-byte frame and flags 1, the MediaCodec key-frame flag. Every frame is queued for the
     * consumer whether or not recording is active. A SocketTimeoutException while reading a frame
     * skips that frame, and any other IOException ends the loop.
     */
    fun startReceivingVideoStream(stream: InputStream) {
        val headerBuffer = ByteArray(16)

        keepReceivingVideo = true

        while (keepReceivingVideo) {
            try {
                readExactly(stream, headerBuffer, headerBuffer.size)
                val headerByteBuffer = ByteBuffer.wrap(headerBuffer)
                headerByteBuffer.order(ByteOrder.BIG_ENDIAN)

                val pts = headerByteBuffer.getLong()
                val bufferSize = headerByteBuffer.getInt()
                val flags = headerByteBuffer.getInt()


                // Check if it's media format change event by checking for extreme values
                if (pts == -1L && bufferSize == -1 && flags == -1) {
                    processMediaFormat(stream);
                    continue;
                }


                val bufferInfo = MediaCodec.BufferInfo()
                bufferInfo.presentationTimeUs = pts
                bufferInfo.size = bufferSize
                bufferInfo.offset = 0
                bufferInfo.flags = flags


                try {
                    val frameByteBuffer = readExactly(stream, bufferSize)

                    addSample(H264Sample(frameByteBuffer, bufferInfo))

                    // This read outside the lock is a quick check; the value is checked again
                    // under the lock below, because stopRecording may reset trackIndex in between.
                    var innerTrackIndex = synchronized(muxerLock) { this.trackIndex }
                    // Only launch output stream write
                    // if at least 1 media format event was processed
                    if (innerTrackIndex != -1) {
                        val frameBuffer = ByteBuffer.wrap(frameByteBuffer)
                        run {
                            synchronized(muxerLock) {
                                muxer?.let { muxer ->
                                    if (trackIndex == -1) return@synchronized

                                    muxer.writeSampleData(trackIndex, frameBuffer, bufferInfo)
                                }
                            }
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    e.printStackTrace()
                    continue
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }

        Log.d(TAG, "Stopped receiving video")
    }

    /**
     * The body is four big-endian ints (right, bottom, SPS size, PPS size), followed by the SPS
     * bytes and then the PPS bytes; right and bottom serve as the track's width and height.
     */
    private fun processMediaFormat(stream: InputStream) {
        val crop = readExactly(stream, 16)

        val buffer = ByteBuffer.wrap(crop)
        buffer.order(ByteOrder.BIG_ENDIAN)


        val right = buffer.getInt()
        val bottom = buffer.getInt()

        val spsSize = buffer.getInt()
        val ppsSize = buffer.getInt()

        // Both parameter sets are read even when there is no muxer, so the next header starts at
        // the right byte.
        val spsBytes = readExactly(stream, spsSize)
        val ppsBytes = readExactly(stream, ppsSize)

        val sps = ByteBuffer.wrap(spsBytes)
        val pps = ByteBuffer.wrap(ppsBytes)

        // A started MediaMuxer cannot take new tracks. So the first format packet adds the single
        // AVC track and starts the muxer, while a later packet during a recording ends that
        // recording and hands off to the callback. Without a muxer the data is discarded.
        synchronized(muxerLock) {
            muxer?.let { muxer ->
                // If track not added yet
                if (trackIndex == -1) {
                    // A bitRate string that does not parse as Int falls back to 8000000, the same
                    // fallback getBitrate uses.
                    val bitRateInt = try {
                        bitRate.toInt()
                    } catch (e: Exception) {
                        8000000
                    }

                    val videoFormat = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC,
                        right,
                        bottom
                    )

                    videoFormat.setByteBuffer("csd-0", sps)
                    videoFormat.setByteBuffer("csd-1", pps)
                    videoFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    )

                    videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRateInt)
                    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
                    videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                    videoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);

                    // The value is in microseconds, so 100000 is 100 ms.
                    videoFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000);

                    trackIndex = muxer.addTrack(videoFormat)
                    muxer.start()
                    isRecordingVideo.postValue(true)
                } else {
                    stopRecordingInternal()

                    // The callback is launched on IO, not called inline, so it does not run on the
                    // video thread inside muxerLock.
                    onTargetOutputFormatChanged?.let { callback ->
                        viewModelScope.launch(Dispatchers.IO) {
                            callback()
                        }
                    }
                }
            }
        }
    }

    /**
     * Unbounded FIFO, filled by the video loop and drained by getNextSample; it is cleared on stop
     * and when a new stream starts.
     */
    private val sampleQueue: MutableList<H264Sample> = LinkedList()
    private val sampleLock = Object()

    private fun addSample(sample: H264Sample) {
        synchronized(sampleLock) {
            sampleQueue.add(sample)
        }
    }

    /**
     * Never blocks; returns null when the queue is empty.
     */
    override fun getNextSample(): H264Sample? {
        var sample: H264Sample? = null
        synchronized(sampleLock) {
            sample = if (sampleQueue.size > 0) sampleQueue!!.removeFirst() else null
        }

        return sample
    }

    override fun getSampleCount(): Int {
        return synchronized(sampleLock) { sampleQueue!!.size }
    }

    override fun getSampleWidth(): Int {
        return initialRecordingWidth;
    };

    override fun getSampleHeight(): Int {
        return initialRecordingHeight;
    };

    override fun getBitrate(): Int {
        return try {
            bitRate.toInt()
        } catch (e: Exception) {
            8000000
        }
    }

    /**
     * Until this is called, frameWidth and frameHeight stay -1, and sendTouch computes with those
     * values.
     */
    override fun setExtractedFrameSize(width: Int, height: Int) {
        frameWidth = width
        frameHeight = height
    }

    /**
     * DOWN and UP are sent one after the other in a single coroutine, so the device always sees
     * them in that order.
     */
    fun sendKeycode(code: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                sendControlMessage(
                    ControlMessage(
                        type = ControlMessageType.TYPE_INJECT_KEYCODE,
                        action = KeyEvent.ACTION_DOWN,
                        keycode = code,
                        repeat = 0,
                        metaState = 0
                    )
                )
                sendControlMessage(
                    ControlMessage(
                        type = ControlMessageType.TYPE_INJECT_KEYCODE,
                        action = KeyEvent.ACTION_UP,
                        keycode = code,
                        repeat = 0,
                        metaState = 0
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The event is copied with obtain because the caller may recycle the original once dispatch
     * returns; the copy is recycled at the end. Aspect ratios are compared by cross-multiplying to
     * find the letterbox bars. For a 1080x2400 frame on a 1000x1000 surface, 1080*1000 < 2400*1000
     * gives the else branch: width 1080*1000/2400 = 450 and widthMod 275. A tap at x=500 maps to
     * (500-275)/450*1080 = 540, the frame centre.
     */
    fun sendTouch(event: MotionEvent, surfaceWidth: Int, surfaceHeight: Int, surfaceLeft: Int, surfaceTop: Int) {
        val event = MotionEvent.obtain(event)
        viewModelScope.launch(Dispatchers.IO) {
            var heightMod = 0
            var widthMod = 0

            if (frameWidth * surfaceHeight > frameHeight * surfaceWidth) {
                val unadjustedHeight = frameHeight * surfaceWidth / frameWidth;
                heightMod = (surfaceHeight - unadjustedHeight) / 2;
            } else {
                val unadjustedWidth = frameWidth * surfaceHeight / frameHeight;
                widthMod = (surfaceWidth - unadjustedWidth) / 2;
            }

            // event.y is a Float, so this division is floating point even though the offsets are
            // ints.
            val actualY = (event.y - surfaceTop - heightMod)/(surfaceHeight - heightMod * 2) * frameHeight
            val actualX = (event.x - surfaceLeft - widthMod) / (surfaceWidth - widthMod * 2) * frameWidth

            val coords = MotionEvent.PointerCoords()
            event.getPointerCoords(0, coords)

            val msg = ControlMessage(
                type = ControlMessageType.TYPE_INJECT_TOUCH_EVENT,
                action = event.action,
                buttons = 0,
                pointerId = event.getPointerId(0).toLong(),
                pressure = (coords.pressure.coerceIn(0f, 1f) * 0xffff).toInt().toShort(),
                position = Position(Point(actualX.toInt(), actualY.toInt()), Size(initialRecordingWidth, initialRecordingHeight)),
            )
            try {
                sendControlMessage(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            event.recycle()
        }
    }

    /**
     * Layouts after the type byte: a keycode message adds an action byte and three ints, 14 bytes
     * in all. A touch message adds an action byte, an 8-byte pointer id, x and y ints, width,
     * height and pressure shorts, and a buttons int, 28 bytes in all. A kill message is the type
     * byte alone. Only the bytes up to position() are written. ByteBuffer is big-endian by
     * default, so the order calls restate that. Write failures are printed, not thrown.
     */
    internal fun sendControlMessage(message: ControlMessage) {
        val buffer = ByteBuffer.allocate(256 * 1024)

        buffer.put(message.type.type.toByte())

        when (message.type) {
            ControlMessageType.TYPE_INJECT_KEYCODE -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(message.action!!.toByte())
                buffer.putInt(message.keycode!!)
                buffer.putInt(message.repeat!!)
                buffer.putInt(message.metaState!!)
            }

            ControlMessageType.TYPE_INJECT_TEXT -> {
                buffer.put(message.text!!.encodeToByteArray())
            }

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

            ControlMessageType.TYPE_KILL_SERVER -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
            }

            else -> {
                TODO()
            }
        }

        try {
            val os = controlSocket!!.getOutputStream()
            os.write(buffer.array(), 0, buffer.position())
            os.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The header is a 64-byte name padded with zero bytes, then width and height as 16-bit
     * big-endian values. Placing the high byte second in a little-endian buffer reads it as
     * big-endian: bytes 04 38 give 0x0438 = 1080. Values above 32767 come out negative through
     * Short. Zero bytes are dropped anywhere in the name, not only at its end.
     */
    private fun readDeviceInfo(stream: InputStream): ScreenRecordDeviceInfo {
        val bytes = readExactly(stream, 64 + 4)

        val name =
            String(bytes.copyOfRange(0, 64).filter { it != 0.toByte() }.toByteArray()).trim()

        val bb1 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(bytes[65])
            put(bytes[64])
        }
        val width = bb1.getShort(0)

        val bb2 = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(bytes[67])
            put(bytes[66])
        }
        val height = bb2.getShort(0)


        val deviceInfo = ScreenRecordDeviceInfo(
            name = name,
            width = width.toInt(),
            height = height.toInt()
        )
        return deviceInfo
    }

    /**
     * The receiver is started before the server is launched because launchScreenrecordServer
     * returns only when the server process exits; connectToServer's retry loop covers the gap.
     * After that return, keepConnectingToServer is cleared so a loop still retrying stops.
     */
    suspend fun initServerConnection(
        application: Application,
        device: AndroidDevice?,
        maxSize: String = "0",
        bitRate: String = "8000000",
        maxFps: String = "60"
    ) {
        val dest = File(application.cacheDir.absolutePath, SCREEN_SERVER_NAME)

        // Copies the APK from assets into the cache dir, since adb push needs a real file path.
        application.assets.open("bugjaeger_screen_server.apk").use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }

        val client = AdbClient(AdbServerService.getClientToken(getApplication<Application>()))

        val pushRes = client.execAdbCommand(
            device, "push", dest.absolutePath,
            SCREEN_SERVER_PATH
        )

        Log.d(TAG, "tst screencap result=${pushRes}")

        val lsRes = client.execAdbCommand(
            device, "shell", "ls",
            DEST_DIR
        )
        Log.d(TAG, "tst screencap result: ${lsRes}")

        tunnelForward = true

        port = adbForward(client, device)

        Log.d(TAG, "found port: ${port} for device ${device}")

        if (port == -1) {
            Log.d(TAG, "Could not find port to forward")
            onError.postValue("Could not find available port to connect")
            return
        }

        // Runs on viewModelScope, so it continues after this function returns; startScreenRecord
        // moves its own work to IO.
        viewModelScope.launch {
            startScreenRecord(port, tunnelForward)
        }

        Log.d(TAG, "Before launching server")

        val res = launchScreenrecordServer(
            client,
            device,
            tunnelForward,
            maxSize,
            bitRate,
            maxFps
        )

        if (res == 134) {
            onError.postValue(ERROR_134_ABORT)
        }

        serverOnline = false
        keepConnectingToServer = false

        Log.d(TAG, "After launching server..cleanup and try again?")
    }

    /**
     * Guards the muxer, trackIndex and the recording callback swap, and is shared by recording
     * calls and the video thread.
     */
    val muxerLock = Object()

    /**
     * DEVICE_SOCKET_NAME is the device-side abstract socket that the tunnels point at, and
     * SERVER_CLASS is the main class that app_process runs from SCREEN_SERVER_PATH.
     */
    companion object {
        val TAG = "ScreenServerViewModel";

        val ERROR_134_ABORT = "134 Abort"
        val ERROR_VIDEO_SOCKET_READ_TIMEOUT = "video socket read timeout"
        val ERROR_CONTROL_SOCKET_READ_TIMEOUT = "control socket read timeout"
        val DEVICE_SOCKET_NAME = "bugjaeger"
        val DEST_DIR = "/data/local/tmp"
        val SCREEN_SERVER_NAME = "bugjaeger_screen_server.apk"
        val SCREEN_SERVER_PATH = "$DEST_DIR/$SCREEN_SERVER_NAME"
        val SERVER_CLASS = "com.genymobile.scrcpy.Server"
    }
}
