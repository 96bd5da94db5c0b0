/*
 * Shows a device's screen live by decoding an H.264 stream into an OpenGL texture and drawing it
 * as a quad. `resume` stores the device and sizes and raises the restart flags. The next
 * `onDrawFrame` on the GL thread then calls `startScreenrecord`. That method pipes a background
 * `AdbClient.startScreenrecord` call into an `H264StreamExtractor`, whose units a `MediaCodec`
 * decodes onto `surface`. `decodeAndDraw` feeds units in, releases decoded frames to that surface,
 * waits on `lock` for the `SurfaceTexture` callback, and draws with the program built in
 * `surfaceCreated`. `onSurfaceCreated` must run before `startScreenrecord`, because the decoder is
 * configured with `surface`; failures and stream exits lead to a teardown and restart.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.Matrix
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.util.Log
import android.view.Surface
import android.widget.Toast
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread

class ScreencapRenderer(val context: Context?) {

    /**
     * Running averages of milliseconds between consecutive decoder inputs and between consecutive
     * drawn outputs, kept as incremental means in `decodeAndDraw`.
     */
    var codecInDurationAvgMillis: Long = 0
    var codecOutDurationAvgMillis: Long = 0

    companion object {
        val TAG = "ScreencapRenderer"
        const val ACTION_SCREENRECORD_ERROR = "eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR"

        data class ScreencapPrefs(val width:Int, val height: Int, val bitrate: Int)

        /**
         * Parses the resolution preference by splitting on " x ", so "1280 x 720" gives 1280 and
         * 720, or 720 and 1280 when the portrait preference is set. Any exception, such as a
         * malformed string, falls back to 720x480 at 800000.
         */
        fun getVideoPrefs(context: Context): ScreencapPrefs {
            try {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                val res = sharedPref.getString(context.getString(R.string.pref_key_vid_resolution), "720 x 480")!! .split(" x ")
                var width = Integer.parseInt(res.first())
                var height = Integer.parseInt(res.last())
                if (sharedPref.getBoolean(context.getString(R.string.pref_key_portrait_res), false)) {
                    val temp = width;
                    width = height; height = temp
                }
                val bitrate = sharedPref.getInt(context.getString(R.string.pref_key_vid_bitrate), 800000)

                return ScreencapPrefs(width, height, bitrate)
            } catch (e: Exception) {
                e.printStackTrace()
                // default
                return ScreencapPrefs(720, 480, 800000)
            }
        }

    }

    /**
     * Both are created in `onSurfaceCreated`; `startScreenrecord` hands `surface` to the decoder,
     * so it throws if that has not run yet.
     */
    lateinit var surfaceTexture: SurfaceTexture
    lateinit var surface: Surface
    var surfaceListener: SurfaceListener? = null
    /**
     * Set on the SurfaceTexture callback thread and cleared by `waitTillFrameAvailable` on the GL
     * thread, always while holding `lock`.
     */
    @Volatile
    var frameAvailable = false
    /**
     * With `restartScreenrecord`, drives the restart check in `onDrawFrame`; a restart happens
     * only while `keepRecording` is true.
     */
    @Volatile
    var keepRecording = false
    /**
     * Set by `resume` and by the capture thread when its call returns; cleared by `onDrawFrame`
     * and `stopScreenrecord`.
     */
    @Volatile
    var restartScreenrecord = false

    // view width
    @Volatile
    var width = -1
    @Volatile
    var height = -1

    // video width
    @Volatile
    var videoWidth = -1
    @Volatile
    var videoHeight = -1

    // device screen width
    @Volatile
    private var screenWidth = -1
    @Volatile
    private var screenHeight = -1

    @Volatile
    var device: AndroidDevice? = null

    /**
     * Filled by `getTransformMatrix` for every drawn frame and passed to the vertex shader to map
     * quad UVs into the external texture.
     */
    var texMatrix = FloatArray(16)

    /**
     * Monitor shared by the frame-available callback and `waitTillFrameAvailable`.
     */
    val lock = Object()

    /**
     * Transforms each UV by `texMatrix` and each position by `mvp`.
     */
    private val vertexShaderCode = """
    precision highp float;
    attribute vec3 vertexPosition;
    attribute vec2 uvs;
    varying vec2 varUvs;
    uniform mat4 texMatrix;
    uniform mat4 mvp;
  
    void main()
    {
        varUvs = (texMatrix * vec4(uvs.x, uvs.y, 0, 1.0)).xy;
        gl_Position = mvp * vec4(vertexPosition, 1.0);
    }
    """

    /**
     * A `samplerExternalOES` with its extension is needed to sample a texture fed by a
     * SurfaceTexture.
     */
    private val fragmentShaderCode = """
    #extension GL_OES_EGL_image_external : require
    precision mediump float;
    
    varying vec2 varUvs;
    uniform samplerExternalOES texSampler;
    
    void main()
    {
        gl_FragColor = texture2D(texSampler, varUvs);
    }
    """

    /**
     * Interleaved as 5 floats per vertex, giving the 20-byte stride and 12-byte UV offset used in
     * `draw`.
     */
    private var vertices = floatArrayOf(
        // X, Y, Z, U, V
        -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
        -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
        1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    )

    /**
     * Two triangles, (2,1,0) and (0,3,2), that cover the full quad.
     */
    private var indices = intArrayOf(2, 1, 0, 0, 3, 2)
    private var program = -1

    /**
     * Index 0 holds the vertex buffer object and index 1 the index buffer, both filled in
     * `surfaceCreated`.
     */
    private var bufferHandles = IntArray(2)
    private var vertexHandle = 0
    private var uvsHandle = 0
    private var texMatrixHandle = 0
    private var textureHandles = IntArray(1)
    private var mvpHandle = 0
    private var samplerHandle = 0

    /**
     * Element 0 is handed to the extractor as its input descriptor, and element 1's raw fd goes to
     * `AdbClient.startScreenrecord`.
     */
    var pipe: Array<ParcelFileDescriptor>? = null

    /**
     * `glBufferData` needs a direct, native-order buffer; position is reset to 0 so the upload
     * starts at the first float.
     */
    private val vertexBuffer: FloatBuffer =
        // (number of coordinate values * 4 bytes per float)
        ByteBuffer.allocateDirect(vertices.size * 4).run {
            // use the device hardware's native byte order
            order(ByteOrder.nativeOrder())

            // create a floating point buffer from the ByteBuffer
            asFloatBuffer().apply {
                // add the coordinates to the FloatBuffer
                put(vertices)
                // set the buffer to read the first coordinate
                position(0)
            }
        }

    /**
     * Built the same way as `vertexBuffer` to hold the six quad indices.
     */
    private val indexBuffer: IntBuffer =
        // (number of coordinate values * 4 bytes per int)
        ByteBuffer.allocateDirect(indices.size * 4).run {
            // use the device hardware's native byte order
            order(ByteOrder.nativeOrder())

            // create a int buffer from the ByteBuffer
            asIntBuffer().apply {
                // add the coordinates to the IntBuffer
                put(indices)
                // set the buffer to read the first coordinate
                position(0)
            }
        }

    var screenrecordThread: Thread? = null
    var h264Extractor: H264StreamExtractor? = null
    var extractor: MediaExtractor? = null
    var decoder: MediaCodec? = null

    /**
     * Multiplied by 1000 to give the microsecond presentation time put on every input buffer.
     */
    var lastRenderTs: Long = 0

    /**
     * Receives the surface objects and view size forwarded from the GL callbacks.
     */
    interface SurfaceListener {
        fun onSurfaceCreated(surfaceTexture: SurfaceTexture, surface: Surface)
        fun onSurfaceChanged(width: Int, height: Int)
    }

    /**
     * Runs on the GL thread whenever the context is created, so it can run again for the same
     * renderer.
     */
    fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {

        // initializing
        // --------

        // Create the SurfaceTexture that will feed this textureID
        val glTex = IntArray(1)
        glGenTextures(1, glTex, 0)
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, glTex[0])

        // Releases the previous pair before replacing it, so a recreated context doesn't leave the
        // old surface alive.
        if (this::surface.isInitialized) surface.release()
        if (this::surfaceTexture.isInitialized) surfaceTexture.release()
        surfaceTexture = SurfaceTexture(glTex[0])
        // Runs off the GL thread; `notifyAll` wakes the GL thread blocked in
        // `waitTillFrameAvailable`.
        surfaceTexture.setOnFrameAvailableListener(object : SurfaceTexture.OnFrameAvailableListener {
            override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
                synchronized(lock) {
                    frameAvailable = true
                    lock.notifyAll()
                }
            }
        })
        // If `resume` has not run, the sizes are still -1; any exception is only logged and setup
        // continues.
        try {
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight)
        }catch (e:Exception){
            e.printStackTrace()
        }



        surface = Surface(surfaceTexture)
        Log.d(TAG, "surface initialized after ex")

        // Called before the GL program exists, since `surfaceCreated` runs only after it.
        surfaceListener?.onSurfaceCreated(surfaceTexture, surface)
        surfaceCreated()
    }

    fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        this.width = width
        this.height = height
        // Requires `surfaceListener` to be set, or the `!!` throws.
        surfaceListener!!.onSurfaceChanged(width, height)
    }

    /**
     * Returns true only when a decoded frame was drawn. The restart check runs first, so the
     * pipeline is rebuilt on the GL thread before decoding.
     */
    fun onDrawFrame(gl: GL10?): Boolean {

        if (keepRecording && restartScreenrecord) {
            restartScreenrecord = false
            releaseScreenrecord()
            Log.d(TAG, "screenrecord stopped")
            startScreenrecord()
        }

        var ret = false
        // draw a frame
        try {
            ret = decodeAndDraw()
        } catch (e: Exception) {
            e.printStackTrace()
            if (keepRecording) {
                releaseScreenrecord()
                // Cleared after the release, because the joined capture thread sets the flag on
                // exit; this keeps it from causing a second restart.
                restartScreenrecord = false
                Log.d(TAG, "screenrecord stopped")
                startScreenrecord()
            }
        }
        return ret
    }

    fun pause() {
        stopScreenrecord()
    }

    /**
     * The view size is flipped to suit the screen. For example, 1280x720 prefs on a 1080x2340
     * screen give `width` 720 and `height` 1280.
     */
    fun resume(device: AndroidDevice?, screenWidth: Int, screenHeight: Int) {

        this.device = device
        this.screenWidth = screenWidth
        this.screenHeight = screenHeight

        val videoSettings = getVideoPrefs(context!!)
        var videoWidth = videoSettings.width
        var videoHeight = videoSettings.height

        val freeSpaceIsVerticalOnScreen = screenWidth < screenHeight

        // Respect desired video orientation to free space ratio
        // Swap if necessary
        if (freeSpaceIsVerticalOnScreen){
            this.width  = videoHeight
            this.height = videoWidth
        }else{
            this.width = videoWidth
            this.height = videoHeight
        }
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight

        // Both flags must be true for the next `onDrawFrame` to start capture.
        restartScreenrecord = true
        keepRecording = true
    }

    val maxFps = 60
    val maxFrameDurationMillis = 1f / maxFps * 1000
    /**
     * Sample counts for the running averages; the `-1` timestamps mark that no sample has been
     * taken yet.
     */
    var inCount: Long = 0
    var outCount: Long = 0
    var lastInTs: Long = -1
    var lastOutTs: Long = -1

    /**
     * Does at most one input submission and one output dequeue per call, each with a 10 ms
     * timeout.
     */
    private fun decodeAndDraw(): Boolean {

        // feed input
        // ----------

        val extractor = h264Extractor!!

        // An input buffer is claimed only when the extractor holds units.
        if (extractor.getExtractedCount() > 0) {
            val codec = decoder!!
            val buffIndex = codec.dequeueInputBuffer(10000)

            if (buffIndex >= 0) {

                val buff = codec.getInputBuffer(buffIndex)!!

                val info = MediaCodec.BufferInfo()
                val bytesRead = extractor.readSampleData(buff, info)
                info.presentationTimeUs = lastRenderTs * 1000

                // The buffer is queued back in both branches; only a positive read updates the
                // timing average.
                if (bytesRead > 0) {

                    if (lastInTs < 0){
                        lastInTs = System.currentTimeMillis()
                    } else{
                        val duration = System.currentTimeMillis() - lastInTs
                        // Gives new avg = (avg*n + d)/(n+1), truncated. For example, avg 30 over 3
                        // samples with d=50 gives (90+50)/4 = 35.
                        codecInDurationAvgMillis = (
                            (codecInDurationAvgMillis.toFloat() * inCount + duration) / (inCount + 1f)
                        ).toLong()
                        inCount++
                        lastInTs = System.currentTimeMillis()
                        Log.d(TAG, "decoder input duration: $codecInDurationAvgMillis")
                    }

                    Log.d(TAG, "NAL read: " + bytesRead)
                    codec.queueInputBuffer(
                        buffIndex,
                        0,
                        bytesRead,
                        info.presentationTimeUs,
                        info.flags
                    )
                } else {
                    codec.queueInputBuffer(
                        buffIndex,
                        0,
                        bytesRead,
                        info.presentationTimeUs,
                        info.flags
                    )
                }
            }
        }

        // get output
        // --------------

        val info = MediaCodec.BufferInfo()
        // A negative index (timeout or format/buffer change) draws nothing and returns false.
        val buffIndex = decoder!!.dequeueOutputBuffer(info, 10000)
        var ret = false
        if (buffIndex >= 0) {

            // Releasing with render=true sends the frame to `surface`, which later fires the
            // frame-available callback.
            val doRender = (info.size > 0)
            // TODO: should render on PTS
            decoder!!.releaseOutputBuffer(buffIndex, doRender)
            if (doRender) {
                // Blocks until that callback has fired, then latches the newest image into the
                // external texture.
                waitTillFrameAvailable()
                surfaceTexture.updateTexImage()
                surfaceTexture.getTransformMatrix(texMatrix)

                if (lastOutTs < 0) {
                    lastOutTs = System.currentTimeMillis()
                }else{
                    val duration = System.currentTimeMillis() - lastOutTs
                    codecOutDurationAvgMillis = ((codecOutDurationAvgMillis.toFloat() * outCount + duration) / (outCount + 1f)).toLong()
                    outCount++
                    lastOutTs = System.currentTimeMillis()

                    Log.d(TAG, "decoder output duration: $codecOutDurationAvgMillis")
                }

                // Do not render at constant speed to show realtime
                // screen changes!

                    // Draw a frame before we loose it
                    draw()
                    ret = true
            }

            // End of stream is only logged; decoding goes on.
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "end of stream!!!")
                // TODO: EOS end loop
            }
        }
        return ret
    }

    /**
     * Draws the textured quad from the buffers set up in `surfaceCreated`, using a viewport that
     * fills the whole view.
     */
    private fun draw() {
        glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        glClearColor(0f, 0f, 0f, 0f)

        // TODO: ratio
        glViewport(0, 0, width, height)

        glUseProgram(program)

        val mvp = getMVP()

        glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
        glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0)

        glBindBuffer(GL_ARRAY_BUFFER, bufferHandles[0])
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferHandles[1])

        glEnableVertexAttribArray(vertexHandle)
        // Stride is 20 bytes; positions start at offset 0 and UVs at offset 12, matching the
        // layout of `vertices`.
        glVertexAttribPointer(vertexHandle, 3, GL_FLOAT, false, 5 * 4, 0)
        glEnableVertexAttribArray(uvsHandle)
        glVertexAttribPointer(uvsHandle, 2, GL_FLOAT, false, 5 * 4, 3 * 4)

        glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0)
    }

    /**
     * Shrinks the long axis to keep the aspect ratio. For example, 1280x720 has ratio 1.778, so x
     * is scaled by 0.5625; 720x1280 has ratio 0.5625, so y is scaled by 0.5625.
     */
    private fun getMVP(): FloatArray {
        var ret = FloatArray(16)
        Matrix.setIdentityM(ret, 0)

        // TODO: realtree ratio?
        val ratio = videoWidth.toFloat() / videoHeight

        // video is in landscape mode
        if (videoWidth >videoHeight) {
            Matrix.scaleM(ret, 0, 1f / ratio, 1f, 1f);
        } else {
            Matrix.scaleM(ret, 0, 1f, 1f * ratio, 1f);
        }

        return ret
    }

    /**
     * Creates and compiles a shader of the given type and returns its handle.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        return glCreateShader(type).also { shader ->
            glShaderSource(shader, shaderCode)
            glCompileShader(shader)
        }
    }

    /**
     * Waits in 100 ms slices, logging each timeout, until the flag is set, then clears it so each
     * frame is used once. It has no upper bound, so the GL thread stays blocked if no frame
     * arrives.
     */
    private fun waitTillFrameAvailable() {
        synchronized(lock) {
            while (!frameAvailable) {
                lock.wait(100L)
                if (!frameAvailable) {
                    Log.e(TAG, "Surface frame wait timed out")
                }
            }
            frameAvailable = false
        }
    }

    fun stopScreenrecord() {
        // The flags are cleared first so `onDrawFrame` won't restart, and the capture thread's
        // exit-time set of `restartScreenrecord` is ignored.
        keepRecording = false
        restartScreenrecord = false
        releaseScreenrecord()
    }

    /**
     * Each step has its own try, so one failure doesn't skip the rest. The join comes last and
     * blocks until the capture thread's `AdbClient` call returns.
     */
    fun releaseScreenrecord(){

        // destruction
        // ------------

        try{
            AdbClient.stopScreenrecord()
            Log.d(TAG, "releaseScreenrecord: native fd closed")
        }catch (e: Exception){
            e.printStackTrace()
        }
        try {
            pipe!![0].close()
            Log.d(TAG, "releaseScreenrecord: write pipe end closed")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            pipe!![1].close()
            Log.d(TAG, "releaseScreenrecord: read pipe end closed")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            h264Extractor?.stop()
            Log.d(TAG, "releaseScreenrecord: extractor stopped")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            decoder?.stop()
            Log.d(TAG, "releaseScreenrecord: decoder stopped")
            decoder?.release()
            Log.d(TAG, "releaseScreenrecord: decoder released")
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            screenrecordThread?.join()
            screenrecordThread = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs `surface` to exist, because the decoder renders into it.
     */
    fun startScreenrecord()
    {
        pipe = ParcelFileDescriptor.createPipe()
        Log.d(TAG, "startScreenCapture(): created descriptor")

        val videoPrefs = getVideoPrefs(context!!)

        // The thread stays inside `AdbClient.startScreenrecord` for the life of the stream and
        // asks for a restart when it returns, whether normally or by error.
        screenrecordThread = thread {

            Log.d(TAG, "starting screenrecord...")
            val streamStarted = System.currentTimeMillis()

            try{
                AdbClient.startScreenrecord(
                    device,
                    pipe!![1].fd,
                    videoPrefs.width,
                    videoPrefs.height,
                    videoPrefs.bitrate
                )
            } catch(e: Exception){
                e.printStackTrace()

                // Main thread toast
                context?.applicationContext?.let { applicationContext ->
                    Handler(applicationContext.mainLooper).post(object : Runnable {
                        override fun run() {
                            Toast.makeText(
                                applicationContext,
                                applicationContext.getString(R.string.err_screenrecord) + e.message,
                                Toast.LENGTH_LONG
                            ).show()
                            applicationContext.sendBroadcast(Intent(ACTION_SCREENRECORD_ERROR))
                        }
                    })
                }

            }

            // The duration is in whole seconds. For example, 75 s logs "01:15"; anything under 120
            // is also logged as an error.
            val streamDuration = (System.currentTimeMillis() - streamStarted) / 1000

            // If stopped early, for some other reason
            if (streamDuration < 120){
                Log.e(TAG, "screenrecord interrupted prematurelly...check errors")
            }

            val min = streamDuration / 60
            val sec = streamDuration - 60 * min

            Log.d(TAG, "restarting after: " + String.format("%02d",min) + ":" + String.format("%02d", sec))
            restartScreenrecord = true
        }

        val pipe = pipe!![0]
        val fd = pipe.fileDescriptor
        // Reads the other end of the pipe that the capture thread writes into.
        val extractor = H264StreamExtractor(context!!, fd)

        h264Extractor = extractor
        extractor.start()

        // The format is fixed at 1280x720 and 30 fps whatever the preferences say; the surface
        // color format fits output to `surface`.
        val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, 100000)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 15)
        format.setString(MediaFormat.KEY_MIME, "video/avc")

        decoder = MediaCodec.createDecoderByType("video/avc")

        try {
            decoder!!.configure(format, surface, null, 0)
            decoder!!.start()
        } catch (e: Exception) {
            // A configure or start failure is only logged; the next `decodeAndDraw` then throws on
            // the unstarted codec, and `onDrawFrame` restarts.
            logException(e)
        }
    }

    /**
     * Runs from `onSurfaceCreated` on the GL thread; it builds the program, looks up its handles,
     * uploads the quad and sets texture and blend state.
     */
    fun surfaceCreated() {

        val vertexShader: Int = loadShader(GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create empty OpenGL ES Program
        val program = glCreateProgram().also {

            // add the vertex shader to program
            glAttachShader(it, vertexShader)

            // add the fragment shader to program
            glAttachShader(it, fragmentShader)

            // creates OpenGL ES program executables
            glLinkProgram(it)
        }

        vertexHandle = glGetAttribLocation(program, "vertexPosition");
        uvsHandle = glGetAttribLocation(program, "uvs");
        texMatrixHandle = glGetUniformLocation(program, "texMatrix");
        mvpHandle = glGetUniformLocation(program, "mvp");
        samplerHandle = glGetUniformLocation(program, "texSampler");

        this.program = program

        // Uploads 80 bytes of vertices (20 floats) and 24 bytes of indices (6 ints) once; `draw`
        // only binds them.
        glGenBuffers(2, bufferHandles, 0);
        glBindBuffer(GL_ARRAY_BUFFER, bufferHandles[0]);
        glBufferData(
            GL_ARRAY_BUFFER,
            vertices.size * 4,
            vertexBuffer,
            GL_DYNAMIC_DRAW
        );

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferHandles[1])
        glBufferData(
            GL_ELEMENT_ARRAY_BUFFER,
            indices.size * 4,
            indexBuffer,
            GL_DYNAMIC_DRAW
        )

        glGenTextures(1, textureHandles, 0)
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureHandles[0])
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // Blending uses source alpha, so frames are mixed by their alpha over the cleared
        // background.
        glEnable(GL_BLEND)
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        Log.d(TAG, "gl initialized")
    }
}
