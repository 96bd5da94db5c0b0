/*
 * Streams a target device's screen, and optionally its audio, to this app over ADB and sends input
 * events back. start pushes a server APK from the app's assets and runs it through an adb shell in
 * a relaunch loop. In parallel it forwards a local TCP port to an abstract socket on the device
 * and opens video, audio and control sockets on that port, in that order. The video and audio
 * loops parse 16-byte big-endian packet headers into MediaCodec samples and rebuild a MediaFormat
 * whenever a header of three -1 values appears, passing both to the caller's callbacks. The
 * volatile running flag and the shared socket fields tie the loops together; stop sends a kill
 * message, clears running and closes the sockets.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.Point
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import eu.dranovo.hackendebug.utils.AudioCodec
import eu.dranovo.hackendebug.utils.MediaCodecSample
import eu.dranovo.hackendebug.utils.NewControlMessage
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_INJECT_KEYCODE
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_INJECT_TEXT
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_INJECT_TOUCH_EVENT
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_KILL_SERVER
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_RECORDER_STARTED
import eu.dranovo.hackendebug.utils.NewControlMessageType.TYPE_SET_SCREEN_POWER_MODE
import eu.dranovo.hackendebug.utils.Position
import eu.dranovo.hackendebug.utils.ScreenRecordDeviceInfo
import eu.dranovo.hackendebug.utils.readDeviceInfo
import eu.dranovo.hackendebug.utils.readExactly
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DeviceMessage

/**
 * Handles one streaming session at a time. scope runs every worker coroutine, and adbClient does
 * the forwarding, pushing and shell execution for the device given to start.
 */
class TargetConnection(
    val context: Context,
    val adbClient: AdbClient2,
    val scope: CoroutineScope) {

    val TAG = "target_connection"
    /**
     * Name of the abstract Unix socket on the device; adbForwardBj forwards local TCP ports to
     * localabstract with this name.
     */
    val DEVICE_SOCKET_NAME = "bugjaeger"
    val DEST_DIR = "/data/local/tmp"
    //TODO: change const to some meaningful name for the screen recording server
    val SCREEN_SERVER_NAME = "bugjaeger_screen_server.apk"
    /**
     * Used both as the push destination in pushServerToDevice and as the CLASSPATH for
     * app_process, so the two must stay identical.
     */
    val SCREEN_SERVER_PATH = "$DEST_DIR/$SCREEN_SERVER_NAME"
    /**
     * Class whose main method app_process runs from the pushed APK.
     */
    val SERVER_CLASS = "com.genymobile.scrcpy.Server"

    /**
     * Connect timeout for every socket opened to the forwarded port. A timeout on the video socket
     * throws out of connectTargetDevice, and tryConnectTargetDevice retries after 2 seconds.
     */
    val SOCKET_CONNECTION_TIMEOUT_MS = 1000 // change if not working

    /**
     * Set only by waitForVideoConnection once the first byte arrives; closed by stop.
     */
    var videoSocket: Socket? = null
    var audioSocket: Socket? = null
    var controlSocket: Socket? = null

    /**
     * Read from IO threads and written from start and stop, so it is volatile; every loop in this
     * class checks it to know when to end.
     */
    @Volatile
    var running = false
    @Volatile
    var enableAudio = false

    /**
     * Written and read only on Dispatchers.Main, which keeps access on one thread while the server
     * loop runs on IO.
     */
    var shellConnection: ShellConnection? = null

    var onDeviceInfo: ((ScreenRecordDeviceInfo) -> Unit)? = null
    var onVideoFormatChanged: ((MediaFormat) -> Unit)? = null
    var onNextVideoSample: ((MediaCodecSample) -> Unit)? = null

    var onAudioFormatChanged: ((MediaFormat) -> Unit)? = null
    var onNextAudioSample: ((MediaCodecSample) -> Unit)? = null



    var onControlSocketConnected: (()->Unit)? = null
    var onControlMsg: ((DeviceMessage) -> Unit)? = null

    /**
     * Copied into each video MediaFormat as KEY_BIT_RATE; start overwrites it.
     */
    var bitRate = 8000000 // 8 Mbit/s

    /**
     * Filled from the device info block at the start of the video stream; -1 until then.
     */
    var initialDeviceWidth: Int = -1
    var initialDeviceHeight: Int = -1

    /**
     * Size of the current encoded video, updated on each format change; sendTouch scales touch
     * coordinates into this space.
     */
    var videoWidth: Int = -1
    var videoHeight: Int = -1

    /**
     * Set by start before anything else, so it is initialized before any socket code can call it.
     */
    lateinit var onError: (Exception)->Unit
    /**
     * Jobs started by this connection. Jobs are added and removed from different threads, so every
     * access is wrapped in synchronized(jobs).
     */
    val jobs: ArrayList<kotlinx.coroutines.Job> = arrayListOf<kotlinx.coroutines.Job>()

    /**
     * Tries each port from fromPort to toPort in turn. Returns the first one adb accepts as a
     * forward to the device's abstract socket, or -1 when all 100 default ports fail.
     */
    private fun adbForwardBj(
        adbClient: AdbClient2,
        device: AndroidDevice,
        fromPort: Int = 27200,
        toPort: Int=27299
    ): Int {
        val remoteSpec = "localabstract:$DEVICE_SOCKET_NAME"

        for (port in fromPort..toPort) {
            val localSpec = "tcp:$port"
            Log.d(TAG, "trying to forward $device on port $port")

            // forwardList is only logged; the port is returned as soon as forward reports success.
            if (adbClient.forward(device, localSpec, remoteSpec)) {
                val forwarded = adbClient.forwardList(device)
                Log.d(TAG, "forward result --list: $forwarded")

                return port
            }
        }

        return -1
    }


    /**
     * Opens the session's sockets on the forwarded port in a fixed order: video first, then audio
     * if enabled, then control. startReceivingControlMessages blocks until the control stream
     * ends. The loop then starts over with a new video connection unless running is false or the
     * coroutine was cancelled. Video connect failures propagate to tryConnectTargetDevice, audio
     * failures go to onError, and control failures are only printed.
     */
    private suspend fun connectTargetDevice(device: AndroidDevice, port: Int) {
        while (true) {
            if (!running || !coroutineContext.isActive) return
            waitForVideoConnection(device, port)
            // Video is read in its own job so this coroutine can go on to open the other sockets.
            val videoJob = scope.launch(Dispatchers.IO) {
                startReceivingVideo()
            }
            synchronized(jobs) { jobs += videoJob }

            if (enableAudio) {
                try {
                    //connect to audio socket
                    audioSocket = Socket()
                    // Same host and port as the video socket; on this side only the connect order
                    // tells the streams apart.
                    audioSocket?.connect(
                        InetSocketAddress(InetAddress.getLocalHost(), port),
                        SOCKET_CONNECTION_TIMEOUT_MS
                    )
                    Log.d(TAG, "Audio socket connected")

                    // Runs in scope's default context; startReceivingAudio itself switches to
                    // Dispatchers.IO.
                    scope.launch {
                        startReceivingAudio(audioSocket!!)
                    }

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    onError(ex)
                }
            }

            try {
                // connect the control socket and read its messages
                controlSocket = Socket()
                controlSocket?.connect(
                    InetSocketAddress(InetAddress.getLocalHost(), port),
                    SOCKET_CONNECTION_TIMEOUT_MS
                )

                // Suspends here for as long as control messages keep arriving.
                startReceivingControlMessages()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            Log.w(TAG, "Shouldn't reach this unless stopped or interrupted")

        }
    }

    /**
     * Reads one audio format block and hands the resulting MediaFormat to onAudioFormatChanged.
     * Negative csd sizes throw IOException through checkedSize. A codec id matching neither known
     * value falls back to raw audio. csd buffers are attached only when non-empty, and PCM
     * encoding is always set to 16-bit.
     */
    fun processMediaFormatForAudio(stream: InputStream){
        // The start block is six big-endian ints (24 bytes): codec id, sample rate, channel count,
        // bit rate, csd-0 size and csd-1 size. The two codec-specific data blobs follow.
        val startMetadata = ByteBuffer.wrap(readExactly(stream, 24))
        startMetadata.order(ByteOrder.BIG_ENDIAN)
        val codecId = startMetadata.int
        val sampleRate = startMetadata.int
        val channelCount = startMetadata.int
        val bitRate = startMetadata.int
        val csd0Size = checkedSize(startMetadata.int)
        val csd1Size = checkedSize(startMetadata.int)
        
        val csd0 = ByteBuffer.wrap(readExactly(stream, csd0Size))
        val csd1 = ByteBuffer.wrap(readExactly(stream, csd1Size))

        val mime = when {
            codecId == 0x6f707573 /*"opus"*/ -> MediaFormat.MIMETYPE_AUDIO_OPUS
            codecId == 0x00616163 /*"aac"*/ -> MediaFormat.MIMETYPE_AUDIO_AAC
            else -> MediaFormat.MIMETYPE_AUDIO_RAW
        }

        val audioFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount)
        if (csd0Size > 0) audioFormat.setByteBuffer("csd-0", csd0)
        if (csd1Size > 0) audioFormat.setByteBuffer("csd-1", csd1)
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)

        audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)

        onAudioFormatChanged?.invoke(audioFormat)
    }

    /**
     * Reads the initial audio format, then loops over 16-byte packet headers until running turns
     * false or the stream fails. A header whose pts, size and flags are all -1 is not a packet: it
     * announces a new format block, which is parsed in place. Any IOException, including end of
     * stream or the socket being closed by stop, ends the loop, and the use block closes the
     * stream.
     */
    suspend fun startReceivingAudio(audioSocket: Socket){
        withContext(Dispatchers.IO) {
            audioSocket.inputStream.use { sin ->
                processMediaFormatForAudio(sin)

                // each sample has a 16-byte header:
                // 8 bytes - pts (big-endian)
                // 4 bytes - packet size (big-endian)
                // 4 bytes - flags (big-endian)

                // header buffers:
                val packetHeaderBuffer = ByteArray(16)
                // One header array and its ByteBuffer view are reused for every packet; rewind
                // resets the view before each parse.
                val byteBuffer = ByteBuffer.wrap(packetHeaderBuffer)
                byteBuffer.order(ByteOrder.BIG_ENDIAN)
                while (running) {
                    try {
                        readExactly(sin, packetHeaderBuffer, packetHeaderBuffer.size)
                        byteBuffer.rewind()
                        val pts = byteBuffer.long
                        val nativePacketSize = byteBuffer.int
                        val flags = byteBuffer.int
                        // Example: sixteen 0xFF bytes decode to pts -1L, size -1 and flags -1, so
                        // the next bytes are a 24-byte format block rather than packet data.
                        if (pts == -1L && nativePacketSize == -1 && flags == -1) {
                            processMediaFormatForAudio(sin)
                            continue //to next sample
                        }

                        // The size is checked before the body is read, so a negative value ends
                        // the loop through the IOException catch.
                        val packetSize = checkedSize(nativePacketSize)
                        val bufferInfo = MediaCodec.BufferInfo()
                        // pts and the raw header flags are passed through unchanged as the
                        // MediaCodec buffer timestamp and flags.
                        bufferInfo.presentationTimeUs = pts
                        bufferInfo.size = packetSize
                        bufferInfo.offset = 0
                        bufferInfo.flags = flags

                        val buffer = readExactly(sin, packetSize)
                        onNextAudioSample?.invoke(MediaCodecSample(buffer, bufferInfo))

                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        break
                    }
                }
            }

        }
    }

    /**
     * Parses a 16-byte video format block (width, height, csd-0 size, csd-1 size, all big-endian
     * ints) plus the two csd blobs into an AVC MediaFormat. It records the width and height in
     * videoWidth and videoHeight, which sendTouch reads to map touches, and then calls
     * onVideoFormatChanged. Frame rate, key-frame interval and repeat-frame delay are fixed here
     * rather than read from the stream.
     */
    private fun processMediaFormatForVideo(stream: InputStream){
        val startMetadata = ByteBuffer.wrap(readExactly(stream, 16))
        startMetadata.order(ByteOrder.BIG_ENDIAN)
        val initialWidth = startMetadata.int
        val initialHeight = startMetadata.int

        val csd0Size = checkedSize(startMetadata.int)
        val csd1Size = checkedSize(startMetadata.int)

        val csd0 = ByteBuffer.wrap(readExactly(stream, csd0Size))
        val csd1 = ByteBuffer.wrap(readExactly(stream, csd1Size))

        val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, initialWidth, initialHeight)
        // Unlike the audio path, both csd buffers are attached even when their size is zero.
        videoFormat.setByteBuffer("csd-0", csd0)
        videoFormat.setByteBuffer("csd-1", csd1)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        videoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
        // The value is in microseconds, so 100000 is 100 ms.
        videoFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000L)


        videoWidth = initialWidth
        videoHeight = initialHeight

        onVideoFormatChanged?.invoke(videoFormat)
    }

    /**
     * Rejects negative sizes read from the stream with an IOException, which the reader loops
     * treat as the end of the stream; zero and positive values pass unchanged.
     */
    private fun checkedSize(size: Int): Int {
        if (size < 0) throw IOException("Invalid size in stream: $size")
        return size
    }

    /**
     * Pushes the server APK, starts it with app_process through adb shell, and blocks until that
     * shell exits, returning the status from connection.read. Options are passed as key=value
     * strings, and booleans become the literal words true or false. The shell connection is
     * published to shellConnection on the main thread so that start and stop can disconnect it.
     */
    private suspend fun launchTargetServer(
        adbClient: AdbClient2,
        device: AndroidDevice,
        tunnelForward: Boolean = true,
        enableAudio: Boolean = false,
        projectScreen: String = "false",
        videoSource: String = "display",
        maxSize: String = "0",
        maxFps: String = "60",
        syncClipboard: Boolean = false,
        audioCodec: AudioCodec = AudioCodec.AAC,
        keepScreenOn: Boolean = true,
        showTouches: Boolean = false,
        powerOn: Boolean = true,
        powerOff: Boolean = false,
        lockVideoOrientation: String? = null,
        cameraSize: String? = null,
        cameraFacing: String? = null,

    ): Int {

        val resultReceiver = object : AdbClient.AdbResultListener {
            override fun onAdbResult(result: String?) {
                Log.d(TAG, ">>>>>> bj server: " + result)
            }
        }

        pushServerToDevice(adbClient, device)
        val trueStr = "true"
        val falseStr = "false"
        val streamControl = if (keepScreenOn) trueStr else falseStr

        val clipboardSync = if (syncClipboard) trueStr else falseStr

        val strEnableAudio = if (enableAudio) trueStr else falseStr

        val audioCodec_ = "audio_codec=${audioCodec.codec}"

        Log.d(TAG, "xytst launching with $streamControl")

        // The first five items form the shell command line: the classpath, app_process, its base
        // directory and the server class, followed by a fixed positional argument. Everything
        // after that is a server option.
        val commands = mutableListOf<String>(
            "shell",
            "CLASSPATH=$SCREEN_SERVER_PATH",
            "app_process",
            "/",
            SERVER_CLASS,
            "1.17",
            "project_screen=${projectScreen}",
            "log_level=debug",
            "max_size=${maxSize}",
            "max_fps=" + maxFps,
            "tunnel_forward=$tunnelForward",
            "control=true",
            "display_id=0",
            "audio=$strEnableAudio",
            "power_off_on_close=false",
            "clipboard_autosync=$clipboardSync",
            "downsize_on_error=true",
            "cleanup=true",
            "send_device_meta=true",
            "send_frame_meta=true",
            audioCodec_,
            "video_source=$videoSource" // display is default

        )

        // Optional settings are appended only when given, so the server keeps its own defaults
        // otherwise.
        if(lockVideoOrientation != null) commands.add("lock_video_orientation=${lockVideoOrientation}")

        if(keepScreenOn) commands.add("stay_awake=true")
        // With the camera as video source, the audio source is switched to the microphone.
        if(videoSource == "camera") commands.add("audio_source=mic")
        if(cameraSize != null) commands.add("camera_size=$cameraSize")
        if(cameraFacing != null) commands.add("camera_facing=$cameraFacing")

        commands.add("show_touches=${if(showTouches) "true" else "false"}")
        commands.add("power_on=${if(powerOn) "true" else "false"}")
        // power_off_on_close=false is already in the list; when powerOff is set, a second entry
        // with true is appended after it.
        if(powerOff) commands.add("power_off_on_close=true")


        val connection =
            adbClient.exec(
                device,
                *commands.toTypedArray()
            )

        withContext(Dispatchers.Main){
            shellConnection = connection
        }

        var result =""
        // read blocks until the shell ends; the loop in start relaunches the server after it
        // returns.
        val status = connection.read{
            result+=it
        }
        Log.d(TAG, "Launch screen server result = $status")

        return status
    }

    private fun pushServerToDevice(
        adbClient: AdbClient2,
        device: AndroidDevice
    ) {
        // Copies the APK from the app's assets into the cache directory, then streams that file to
        // SCREEN_SERVER_PATH on the device. The push length comes from the temp file, so the copy
        // must finish before the push starts.
        val serverTempFile = File(context.cacheDir.absolutePath, SCREEN_SERVER_NAME)
        val assetsInput: InputStream = context.assets.open(SCREEN_SERVER_NAME)
        val tempOutput: OutputStream = FileOutputStream(serverTempFile)
        // copy file from assets folder to temp file
        assetsInput.use { tempOutput.use { assetsInput.copyTo(tempOutput) } }

        // stream the file content to the adb daemon
        val remotePath = SCREEN_SERVER_PATH
        val file = FileInputStream(serverTempFile)
        file.use {
            adbClient.push(device, file, remotePath, serverTempFile.length()) { progress ->
                Log.d(TAG, "Pushing server file $progress")
            }
        }

    }

    /**
     * Serializes one control message into a byte buffer and writes only the filled part to the
     * control socket. Every message starts with its type byte, followed by a type-specific body
     * with multi-byte fields in big-endian order. A touch event is 1 type + 1 action + 8 pointer
     * id + 4 x + 4 y + 2 width + 2 height + 2 pressure + 4 action button + 4 buttons = 32 bytes. A
     * keycode event is 14 bytes, and a kill message is the type byte alone. Write failures,
     * including a null control socket, are printed and swallowed.
     */
    fun sendControlMessage(controlMessage: NewControlMessage) {
        // Holds 262144 bytes, but only buffer.position() bytes are sent, so the unused capacity
        // never goes on the wire.
        val buffer = ByteBuffer.allocate(1 shl 18)
        val type = controlMessage.type
        buffer.put(type.type.toByte())
        when (type) {
            TYPE_INJECT_KEYCODE -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(controlMessage.action!!.toByte())
                buffer.putInt(controlMessage.keycode!!)
                buffer.putInt(controlMessage.repeat!!)
                buffer.putInt(controlMessage.metaState!!)
            }

            TYPE_INJECT_TEXT -> {
                // The text is written as its UTF-8 bytes directly after the type byte.
                buffer.put(controlMessage.text!!.encodeToByteArray())
            }

            TYPE_INJECT_TOUCH_EVENT -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(controlMessage.action!!.toByte())
                buffer.putLong(controlMessage.pointerId!!)
                buffer.putInt(controlMessage.position!!.point.x)
                buffer.putInt(controlMessage.position!!.point.y)
                // Only the low 16 bits of the width and height are sent.
                buffer.putShort(controlMessage.position!!.size.width.toShort())
                buffer.putShort(controlMessage.position!!.size.height.toShort())
                buffer.putShort(controlMessage.pressure!!.toShort())
                buffer.putInt(controlMessage.actionButton!!)
                buffer.putInt(controlMessage.buttons!!)
            }

            TYPE_SET_SCREEN_POWER_MODE -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
                buffer.put(controlMessage.action!!.toByte())
            }

            TYPE_KILL_SERVER -> {
                buffer.order(ByteOrder.BIG_ENDIAN)
            }

            TYPE_RECORDER_STARTED -> {
            }
            else -> {
                Log.e(TAG, "received unknown control message: " + controlMessage.type)
            }
        }

        try {
            val outputStream = controlSocket!!.getOutputStream()
            outputStream.write(buffer.array(), 0, buffer.position())
            outputStream.flush()
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sends a type-only kill message; any failure is printed rather than thrown, so stop can
     * continue.
     */
    fun sendKillMessage(){
        Log.d(TAG, "sending kill message")
        try {
            val controlMessage = NewControlMessage(TYPE_KILL_SERVER)
            sendControlMessage(controlMessage)
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reads device messages until running is false or a read fails. Each message is one type byte,
     * a 4-byte big-endian length and that many bytes of UTF-8 text, passed to onControlMsg as a
     * DeviceMessage. onControlSocketConnected fires once, after the stream is opened and before
     * the first read. Any read error, such as the socket being closed by stop, ends the loop and
     * closes the stream.
     */
    private suspend fun startReceivingControlMessages(){
        withContext(Dispatchers.IO) {
            BufferedInputStream(controlSocket!!.getInputStream()).use { bufferedStream ->
                onControlSocketConnected?.invoke()
                while (running) {

                    val type = try {
                        readExactly(bufferedStream, 1)[0]
                    } catch (ex: Exception) {
                        Log.e(TAG, "Cannot read one byte for messages")
                        ex.printStackTrace()
                        break
                    }

                    val length = try {
                        val ctrlMsgLengthBuffer = ByteBuffer.wrap(readExactly(bufferedStream, 4))
                        ctrlMsgLengthBuffer.order(ByteOrder.BIG_ENDIAN)
                        ctrlMsgLengthBuffer.int
                    } catch (ex: Exception) {
                        Log.e(TAG, "cannot read message length")
                        ex.printStackTrace()
                        break
                    }

                    val text = try {
                        // A negative length throws in checkedSize and ends the loop like any other
                        // read failure. Example: type byte 1, length 5 and five text bytes yield
                        // DeviceMessage(1, text).
                        readExactly(bufferedStream, checkedSize(length)).decodeToString()
                    } catch (ex: Exception) {
                        Log.e(TAG, "Cannot read text from ctrl msg")
                        break
                    }

                    val deviceMessage = DeviceMessage(type.toInt(), text)

                    onControlMsg?.invoke(deviceMessage)
                }
            }
        }
    }



    /**
     * Retries adbForwardBj once per second until a port is forwarded, then keeps retrying the
     * socket connection on that port. If running turns false first, the port stays -1 and
     * tryConnectTargetDevice returns at its first check.
     */
    private suspend fun startReceivingStream(device: AndroidDevice) {
        var targetDevicePort = -1
        while (running) {
            targetDevicePort = adbForwardBj(adbClient, device)
            if (targetDevicePort != -1) {
                break
            }

            Log.d(TAG, "Couldn't get forwarding port...trying again in 1 sec")
            delay(1000)
        }
        Log.d(TAG, "Connecting on port $targetDevicePort")
        tryConnectTargetDevice(device, targetDevicePort)
    }

    /**
     * Reads the device info block, stores its size and reports it. It then parses 16-byte packet
     * headers into MediaCodec samples until running is false or an IOException occurs. A header of
     * three -1 values means a video format block follows, which updates videoWidth and
     * videoHeight. A SocketTimeoutException while reading a packet body only skips the callback
     * for that packet, and the loop continues.
     */
    suspend fun startReceivingVideo() {
        BufferedInputStream(videoSocket!!.getInputStream()).use { stream ->
            val deviceInfo = readDeviceInfo(videoSocket!!.getInputStream())

            initialDeviceWidth = deviceInfo.width
            initialDeviceHeight = deviceInfo.height
            onDeviceInfo?.invoke(deviceInfo)

            // The outer loop body runs once. The inner loop ends only when running turns false or
            // a read fails, and the break after it leaves the outer loop too.
            while (running) {
                val headerBuffer = ByteArray(16)
                while (running) {
                    try{
                        readExactly(stream, headerBuffer, headerBuffer.size)
                        val byteBuffer = ByteBuffer.wrap(headerBuffer)
                        byteBuffer.order(ByteOrder.BIG_ENDIAN)

                        val pts = byteBuffer.long
                        val packetSize = byteBuffer.int
                        val flags = byteBuffer.int

                        if(pts == -1L && packetSize == -1 && flags == -1){
                            processMediaFormatForVideo(stream)
                            continue //to next sample
                        }
                        // Called only for its check: a negative size throws IOException and ends
                        // the loop.
                        checkedSize(packetSize)

                        val bufferInfo = MediaCodec.BufferInfo()
                        bufferInfo.presentationTimeUs = pts
                        bufferInfo.size = packetSize
                        bufferInfo.offset = 0
                        bufferInfo.flags = flags

                        try{
                            val buffer = readExactly(stream, packetSize)

                            onNextVideoSample?.invoke(MediaCodecSample(buffer, bufferInfo))

                        }catch (e: SocketTimeoutException){e.printStackTrace()}

                    }catch (ex: IOException){
                        ex.printStackTrace()
                        break
                    }
                }
                Log.d(TAG, "Stopped receiving video")
                break
            }
        }
    }

    /**
     * Runs connectTargetDevice on Dispatchers.IO, retrying every 2 seconds after a failure until
     * running is false or the coroutine is cancelled. The finally block removes the adb forward
     * only once the session is stopping, so the port stays forwarded between retries.
     */
    private suspend fun tryConnectTargetDevice(device: AndroidDevice, port: Int) {
        Log.d(TAG, "Trying to connect to target device $device on port $port")

        withContext(Dispatchers.IO) {
            while (true) {
                if (!running || !coroutineContext.isActive) return@withContext
                try {
                    try {
                        connectTargetDevice(device, port)

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Log.e(TAG, "Could not connect to target server $device at port " +
                                "$port ($ex)")

                        if (!running || !coroutineContext.isActive) return@withContext

                        // try again later:
                        delay(2000)
                        Log.d(TAG, "Trying to connect to target again...")
                    }
                } finally {
                    try {
                        if (!running || !coroutineContext.isActive) adbClient.forwardRemove(device, "tcp:$port")
                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Connects to the forwarded port and blocks until one byte arrives; that byte is consumed and
     * not used further. A read of -1 (end of stream) closes the socket and tries again, while a
     * received byte makes the socket videoSocket. A connect failure throws to the caller instead
     * of looping.
     */
    private suspend fun waitForVideoConnection(device: AndroidDevice, port: Int) {
        while (running && coroutineContext.isActive) {
            val newSocket = Socket()
            newSocket.connect(InetSocketAddress(InetAddress.getLocalHost(), port), SOCKET_CONNECTION_TIMEOUT_MS)
            Log.d(TAG, "connected to device -> $device on port $port - ${newSocket.isConnected}")
            val bytes = ByteArray(1)
            val input = newSocket.getInputStream()

            if (!running) return

            if (input.read(bytes) < 0) {
                newSocket.close()
            } else {
                videoSocket = newSocket
                return
            }
        }
    }

    /**
     * Sends a type-only recorder-started message; failures are printed.
     */
    fun sendRecorderStarted() {

        val controlMessage = NewControlMessage(TYPE_RECORDER_STARTED)
        try {
            sendControlMessage(controlMessage)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sends a screen power mode message whose body is the single action byte 0.
     */
    fun sendScreenOff() {

        // turn the target device's screen off
        val controlMessage = NewControlMessage(TYPE_SET_SCREEN_POWER_MODE,
            action = 0)
        try {
            sendControlMessage(controlMessage)
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Maps a touch on a view that letterboxes the video into video pixel coordinates and sends it
     * as a touch event. The offsets are computed on IO, the coordinates and message are built on
     * Main, and the send is launched on IO again. The outer job is tracked in jobs and removes
     * itself on completion.
     */
    fun sendTouch(event: MotionEvent, surfaceWidth: Int, surfaceHeight: Int,
                          surfaceLeft: Int, surfaceTop: Int){

        // The copy stays valid after the framework reuses the caller's event; it is recycled once
        // its fields have been read.
        val event = MotionEvent.obtain(event)
        val job = scope.launch(Dispatchers.IO) {
            // offsets of the letterboxed video inside the surface
            var offsetX: Int
            var offsetY: Int
            // Compares aspect ratios without division. Example: a 1080x1920 video in a 1000x1000
            // surface gives 1080000 > 1920000, which is false, so the else branch runs. surfaceW =
            // 1000*1080/1920 = 562 (integer division) and offsetX = (1000-562)/2 = 219, leaving
            // bars on the left and right.
            if (videoWidth * surfaceHeight > videoHeight * surfaceWidth) {
                offsetX = 0
                val surfaceH = surfaceWidth * videoHeight / videoWidth
                offsetY = (surfaceHeight - surfaceH) / 2
            } else {
                offsetY = 0
                val surfaceW = surfaceHeight * videoWidth / videoHeight
                offsetX = (surfaceWidth - surfaceW) / 2
            }

            withContext(Dispatchers.Main) {
                // Continuing the example, a touch at x = 500 with surfaceLeft 0 maps to
                // (500-0-219)/(1000-438)*1080 = 281/562*1080 = 540, the video's horizontal centre.
                // event.x is a Float, so the division is not truncated.
                val y = (event.y - surfaceTop - offsetY) / (surfaceHeight - 2 * offsetY) * videoHeight
                val x = (event.x - surfaceLeft - offsetX) / (surfaceWidth - 2 * offsetX) * videoWidth
                // Pressure from 0.0 to 1.0 is scaled to 0 to 65535 and truncated to a Short, so
                // 1.0 gives 65535, whose 16 bits read as -1. The size sent is the video size, not
                // the surface size.
                val controlMessage = NewControlMessage(TYPE_INJECT_TOUCH_EVENT,
                    action = event.actionMasked,
                    pointerId = event.getPointerId(event.actionIndex).toLong(),
                    position = Position(Point(x.toInt(), y.toInt()), Size(videoWidth, videoHeight)),
                    pressure = (event.pressure * 0xffff).toInt().toShort(),
                    actionButton = event.actionButton,
                    buttons = event.buttonState)
                event.recycle()
                scope.launch(Dispatchers.IO) {
                    sendControlMessage(controlMessage)
                }
            }
        }
        synchronized(jobs) { jobs += job }
        job.invokeOnCompletion { synchronized(jobs) { jobs -= job } }
        Log.d(TAG, "Target connection status: started job")
    }

    /**
     * Starts a session unless one is already running: it stores the callbacks and bit rate, sets
     * running, and launches two IO jobs. One job relaunches the server in a loop, disconnecting
     * the old shell and waiting 500 ms between runs. The other forwards a port and connects the
     * sockets. Both jobs run at the same time, so the socket side relies on its own retries until
     * the server is listening.
     */
    fun start(
        device: AndroidDevice,
        onDeviceInfo: (ScreenRecordDeviceInfo) -> Unit,
        onVideoFormatChanged: (MediaFormat) -> Unit,
        onNextVideoSample: (MediaCodecSample) -> Unit,
        onAudioFormatChanged: (MediaFormat) -> Unit,
        onNextAudioSample: (MediaCodecSample) -> Unit,
        onControlSocketConnected: () -> Unit,
        onControlMsg: (DeviceMessage) -> Unit,
        onError: (Exception) -> Unit,
        bitRate: Int = 8000000,
        maxSize: String = "0",
        enableAudio: Boolean = false,
        audioCodec: AudioCodec = AudioCodec.AAC,
        syncClipboard: Boolean = false,
        keepScreenOn: Boolean = true,
        showTouches: Boolean = false,
        powerOn: Boolean = true,
        powerOff: Boolean = false,
        videoSourceCamera: Boolean = false,
        cameraSize: String? = null,
        cameraFacing: String? = null,
        lockVideoOrientation: String? = null

    ) {
        // onError and enableAudio are assigned before the running check, so a second call during a
        // session still replaces them while the other callbacks stay.
        this.onError = onError

        this.enableAudio = enableAudio
        Log.d(TAG, "Target connection status: starting..." + scope.isActive)
        if (running) {
            Log.w(TAG, "Already started")
            return
        }
        this.onDeviceInfo = onDeviceInfo
        this.onControlMsg = onControlMsg
        this.onControlSocketConnected = onControlSocketConnected
        this.onVideoFormatChanged = onVideoFormatChanged
        this.onAudioFormatChanged = onAudioFormatChanged
        this.onNextVideoSample = onNextVideoSample
        this.onNextAudioSample = onNextAudioSample
        this.bitRate = bitRate

        running = true
        val serverJob = scope.launch(Dispatchers.IO) {
                while (true) {
                    if (!running) break

                    try {
                        // enableAudio is passed by position after tunnelForward; the remaining
                        // arguments are named.
                        launchTargetServer(adbClient, device,
                            tunnelForward = true,
                            enableAudio,
                            videoSource = if(videoSourceCamera) "camera" else "display",
                            maxSize = maxSize,
                            syncClipboard=syncClipboard,
                            audioCodec=audioCodec,
                            keepScreenOn = keepScreenOn,
                            showTouches = showTouches,
                            powerOn = powerOn,
                            powerOff = powerOff,
                            lockVideoOrientation = lockVideoOrientation,
                            cameraSize = cameraSize,
                            cameraFacing = cameraFacing,

                        )

                        Log.d(TAG, "Target server exited: $running")
                        // shellConnection is read on Main, matching where launchTargetServer
                        // writes it.
                        val con = withContext(Dispatchers.Main) {
                            shellConnection
                        }
                        con?.disconnect()

                    } catch (ex:Exception) {
                        // The exception itself is not logged, and the loop retries after the delay
                        // unless the session was stopped.
                        Log.e(TAG, "Could not start target server...trying again")
                    }

                    if(!running) break
                    delay(500)

                }
            }
        synchronized(jobs) { jobs += serverJob }

        Log.d(TAG, "Target connection status: started job")

        val streamJob = scope.launch(Dispatchers.IO) {
            startReceivingStream(device)
        }
        synchronized(jobs) { jobs += streamJob }
        Log.d(TAG, "Target connection status: started job")
    }
    /**
     * Sends the kill message and disconnects the shell on IO, then empties jobs. A GlobalScope
     * coroutine then clears running, closes all three sockets and calls onStopped on Main. Closing
     * the sockets makes the blocked reader loops fail and exit; emptying jobs does not cancel
     * them.
     */
    suspend fun stop(onStopped:()->Unit) {
        Log.d(TAG, "\n++++++++stop()+++++++\n")
        try {
            val conn= withContext(Dispatchers.Main) {
                shellConnection
            }
            try {
                withContext(Dispatchers.IO) {
                    sendKillMessage()
                    conn?.disconnect()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex1: Exception) {
            ex1.printStackTrace()
        }



        synchronized(jobs) { jobs.clear() }
        Log.d(TAG, "Target connection status: stopping..." + scope.isActive)
        // Launched in GlobalScope, so this teardown is not tied to scope and still runs if scope
        // is cancelled.
        GlobalScope.launch(Dispatchers.IO) {
            // running is cleared before the sockets close, so loops woken by the close see false
            // and end instead of reconnecting.
            running = false
            audioSocket?.close()
            controlSocket?.close()
            videoSocket?.close()
            Log.d(TAG, "Target connection status: stopped")
            withContext(Dispatchers.Main) {
                onStopped()
            }
        }

    }

}
