/*
 * Decodes an AVC stream taken from a SampleExtractor with MediaCodec and draws each decoded frame,
 * letterboxed to the view, through an external OES texture. onSurfaceCreated builds the
 * SurfaceTexture and Surface that the decoder renders into, along with the shader program and
 * buffers; onSurfaceChanged records the view size; onDrawFrame runs decodeAndDraw while holding
 * lock. resume() only arms startDecoder, and the codec is created on the next draw once the
 * extractor reports a width and height; pause() disarms it and releases the codec. The
 * SurfaceTexture listener and waitTillFrameAvailable hand each frame over through frameAvailable
 * under the same lock.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import eu.dranovo.hackendebug.utils.logException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ScreenServerRenderer(val context: Context?) {

    /**
     * Called on every GL surface creation with the new decoder output Surface, and on every size
     * change; the size-change path calls it through !!, so a listener must be set by then.
     */
    interface SurfaceListener {
        fun onSurfaceCreated(texture: SurfaceTexture?, surface: Surface)
        fun onSurfaceChanged(width: Int, height: Int)
    }

    companion object {
        val TAG = "ScreencapServerRenderer"
    }

    /**
     * Null until decodeAndDraw starts it after resume(), and again after releaseScreenrecord();
     * the !! uses in decodeAndDraw then throw, which onDrawFrame catches and reports as no frame.
     */
    var decoder: MediaCodec? = null

    lateinit var surfaceTexture: SurfaceTexture
    lateinit var surface : Surface
    lateinit var sampleExtractor: SampleExtractor

    var surfaceListener: SurfaceListener? = null

    /**
     * Set by the SurfaceTexture frame listener and cleared by waitTillFrameAvailable, both under
     * lock, so each frame notice is consumed once.
     */
    @Volatile
    var frameAvailable = false

    /**
     * Armed by resume() and by onSurfaceCreated when a codec had to be torn down; decodeAndDraw
     * clears it as it builds the codec, so one arming gives one start.
     */
    @Volatile
    var startDecoder = false

    @Volatile
    var surfaceWidth = -1

    @Volatile
    var surfaceHeight = -1

    /**
     * Stays -1 until the decoder reports INFO_OUTPUT_FORMAT_CHANGED, so a SurfaceTexture built
     * before then gets -1 passed to setDefaultBufferSize.
     */
    @Volatile
    var videoWidth = -1

    @Volatile
    var videoHeight = -1

    /**
     * Texture coordinate transform read from the SurfaceTexture after each updateTexImage and
     * uploaded as the texMatrix uniform.
     */
    var texMatrix = FloatArray(16)

    /**
     * Guards codec start and stop, startDecoder and frameAvailable; onDrawFrame holds it for a
     * whole pass, so pause() waits for that pass to finish.
     */
    val lock = Object()

    private val ONE_MILLION = 1000000L
    /**
     * A value of 0 means no frame has been latched yet, so the next preRender only records both
     * clocks.
     */
    private var prevMonoUsec: Long = 0
    private var prevPresentationTimeUs: Long = 0
    /**
     * When nonzero, preRender uses this as every frame's duration in place of timestamp
     * differences.
     */
    private var fixedFrameDurationUsec: Long = 0
    private var loopReset: Boolean = false

    private var CHECK_SLEEP_TIME = false

    fun pause() {
        synchronized(lock) {
            startDecoder = false
            stopScreenrecord()
        }
    }

    /**
     * Resetting prevMonoUsec to 0 makes the next preRender relatch both clocks rather than sleep
     * against an old schedule.
     */
    fun resume(sampleExtractor: SampleExtractor) {
        this.sampleExtractor = sampleExtractor

        prevMonoUsec = 0
        prevPresentationTimeUs = 0L
        loopReset = false

        synchronized(lock) {
            startDecoder = true
        }
    }

    /**
     * Sleeps until the monotonic clock has moved past the previous frame by as much as the
     * presentation timestamps have. Example: latched at mono 5,000,000 and pts 0, a frame with pts
     * 33,333 gives frameDelta 33,333, so it sleeps until about mono 5,033,333 in chunks of at most
     * 0.5 s.
     */
    fun preRender(presentationTimeUsec: Long) {

        // For the first frame, we grab the presentation time from the video
        // and the current monotonic clock time.  For subsequent frames, we
        // sleep for a bit to try to ensure that we're rendering frames at the
        // pace dictated by the video stream.
        if (prevMonoUsec == 0L) {
            // Latch current values, then return immediately.
            prevMonoUsec = System.nanoTime() / 1000
            prevPresentationTimeUs = presentationTimeUsec
            return
        }

        if (loopReset) {
            // We don't get an indication of how long the last frame should appear
            // on-screen, so we just throw a reasonable value in to avoid a
            // long pause in the output.
            prevPresentationTimeUs = presentationTimeUsec - ONE_MILLION / 30
            loopReset = false
        }

        // a fixed frame duration, when set, takes precedence over the timestamp difference
        var frameDelta = fixedFrameDurationUsec
        if (frameDelta == 0L) {
            frameDelta = presentationTimeUsec - prevPresentationTimeUs
        }
        // A backward step is clamped to 0, so no sleep happens; a gap over 10 s is cut to 5 s,
        // e.g. 12,000,000 becomes 5,000,000.
        if (frameDelta < 0) {
            Log.w(TAG, "Weird, video times went backward")
            frameDelta = 0
        } else if (frameDelta == 0L) {
            Log.i(TAG, "Warning: current frame and previous frame had same timestamp")
        } else if (frameDelta > 10 * ONE_MILLION) {
            Log.i(TAG, "Inter-frame pause was " + frameDelta / ONE_MILLION + "sec, capping at 5 sec")
            frameDelta = 5 * ONE_MILLION
        }

        val desiredUsec = prevMonoUsec + frameDelta // when we want to wake up
        var nowUsec = System.nanoTime() / 1000
        // Loops because a sleep can end early, and interruptions are ignored; the 100 µs slack
        // ends the wait once the target is that close.
        while (nowUsec < desiredUsec - 100) {
            var sleepTimeUsec = desiredUsec - nowUsec
            if (sleepTimeUsec > 500000) {
                sleepTimeUsec = 500000
            }
            if (CHECK_SLEEP_TIME) {
                try {
                    Thread.sleep(
                        sleepTimeUsec / 1000,
                        (sleepTimeUsec % 1000).toInt() * 1000
                    )
                } catch (ie: InterruptedException) {
                }
            } else {
                try {
                    Thread.sleep(
                        sleepTimeUsec / 1000,
                        (sleepTimeUsec % 1000).toInt() * 1000
                    )
                } catch (ie: InterruptedException) {
                }

            }
            nowUsec = System.nanoTime() / 1000
        }

        // Advancing both values by frameDelta instead of resetting them to the current time keeps
        // the schedule anchored, so a frame that wakes late is followed by a shorter sleep.
        prevMonoUsec += frameDelta
        prevPresentationTimeUs += frameDelta
    }

    /**
     * Stop and release are tried separately, so a failing stop still lets release run; decoder is
     * nulled either way, so the next start creates a new codec.
     */
    fun releaseScreenrecord() {
        try {
            decoder?.stop()
            Log.d(TAG, "releaseScreenrecord: decoder stopped")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            decoder?.release()
            Log.d(TAG, "releaseScreenrecord: decoder released")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        decoder = null
    }

    /**
     * Needs sampleExtractor from resume(). Width, height and bitrate come from the extractor,
     * while frame rate and I-frame interval are fixed.
     */
    fun startScreenrecord() {
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            sampleExtractor.sampleWidth,
            sampleExtractor.sampleHeight
        )
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, sampleExtractor.bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)

        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            Log.d(TAG, "Configuring codec: $format")

            // Output goes to surface, which wraps surfaceTexture, so onSurfaceCreated() must have
            // run first. On failure the error is logged and the decoder is released.
            decoder!!.configure(format, surface, null, 0)
            decoder!!.start()

        } catch (e: java.lang.Exception) {
            Log.d(TAG, "Cannot start decoder $e")
            e.printStackTrace()
            logException(e)
            releaseScreenrecord()
        }
    }

    fun stopScreenrecord() {
        releaseScreenrecord()
    }

    /**
     * Runs with lock held from onDrawFrame. It feeds every queued sample the codec will take, then
     * drains output, rendering each non-empty buffer into the SurfaceTexture and drawing it; it
     * returns whether at least one frame was drawn.
     */
    private fun decodeAndDraw() : Boolean {

        synchronized(lock) {
            val width = sampleExtractor.sampleWidth
            val height = sampleExtractor.sampleHeight

            // If either dimension is -1, the extractor has no size yet, so the start waits for a
            // later pass with startDecoder still set.
            if (startDecoder && width != -1 && height != -1) {
                startDecoder = false

                startScreenrecord()
            }
        }

        // feed all available samples to the decoder
        while (sampleExtractor.sampleCount > 0) {

            // Try to get a buffer
            val inputIndex = decoder!!.dequeueInputBuffer(1000)

            // A negative index after the 1000 µs wait means no free input buffer, so the remaining
            // samples wait for the next pass.
            if (inputIndex < 0) {
                // Abort by a signal. OK to try later
                break
            }

            // got a buffer, lets feed it with data
            val sample = sampleExtractor.nextSample
            if (sample != null) {
                val inputBuffer = decoder!!.getInputBuffer(inputIndex)!!
                inputBuffer.put(sample.buffer)

                // Set the size and time info
                decoder!!.queueInputBuffer(
                    inputIndex, 0,
                    sample.bufferInfo.size,
                    sample.bufferInfo.presentationTimeUs,
                    sample.bufferInfo.flags
                )
            }
        }

        // Backlog snapshot taken after feeding: 10 or more leftover samples keeps the output loop
        // draining until the codec returns try-again-later, while fewer allows a single dequeue.
        val currentSampleCount = sampleExtractor.sampleCount

        // render all available codec output
        val info = MediaCodec.BufferInfo()
        var hasFrame = false
        do {
            var outIndex = decoder!!.dequeueOutputBuffer(info, 1000)

            if (outIndex >= 0) {

                run {
                    val doRender = info.size > 0

                    // Passing true renders the buffer into surface, which feeds surfaceTexture;
                    // empty buffers are only returned.
                    decoder!!.releaseOutputBuffer(outIndex, doRender)

                    if (doRender) {

                        // Blocks until the listener reports the rendered frame, so that
                        // updateTexImage latches this frame.
                        waitTillFrameAvailable()
                        surfaceTexture.updateTexImage()

                        surfaceTexture.getTransformMatrix(texMatrix)
                        draw()

                        hasFrame = true
                    }

                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "end of stream!!!")
                    }
                }
            } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Let's try it later
                break
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new size goes to videoWidth/videoHeight for draw() and back to the
                // extractor; a missing key throws and is only logged.
                try {
                    val newFormat = decoder!!.outputFormat
                    videoWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                    videoHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT)

                    Log.d(TAG, "Output format changed $videoWidth vs $videoHeight")

                    sampleExtractor.setExtractedFrameSize(videoWidth, videoHeight)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        } while ((currentSampleCount) >= 10)

        return hasFrame
    }

    private val vertexShaderCode =
        """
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

    private val fragmentShaderCode =
        """
    #extension GL_OES_EGL_image_external : require
    precision mediump float;
    
    varying vec2 varUvs;
    uniform samplerExternalOES texSampler;
    
    void main()
    {
        gl_FragColor = texture2D(texSampler, varUvs);
//        gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);
    }
    """

    /**
     * Full-viewport quad with five floats per vertex; the mvp from getMVP is the identity, so
     * these clip-space positions are used unchanged.
     */
    private var vertices = floatArrayOf( // X, Y, Z, U, V
        -1.0f, -1.0f, 0f, 0f, 0f,
        -1.0f, 1.0f, 0f, 0f, 1.0f,
        1.0f, 1.0f, 0f, 1.0f, 1.0f,
        1.0f, -1.0f, 0f, 1.0f, 0f)

    /**
     * As a triangle strip these give (2,1,0), (1,0,0), (0,0,3), (0,3,2); the middle two are
     * degenerate and the outer two cover the quad.
     */
    private var indices =
        intArrayOf(2, 1, 0, 0, 3, 2)

    private var vertexBuffer: FloatBuffer
    private var indexBuffer: IntBuffer

    private var program = -1
    private var vertexHandle = 0
    private var uvsHandle = 0
    private var mvpHandle = 0
    private var samplerHandle = 0

    private var texMatrixHandle: Int = 0
    private var bufferHandles = IntArray(2)
    private val textureHandles = IntArray(1)

    /**
     * glBufferData reads these direct buffers in native byte order; position(0) makes the upload
     * start at the first element.
     */
    init {
        // initialize vertex byte buffer for shape coordinates
        var bb = ByteBuffer.allocateDirect(vertices.size * 4)
        bb.order(ByteOrder.nativeOrder())
        vertexBuffer = bb.asFloatBuffer()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)

        bb = ByteBuffer.allocateDirect(indices.size * 4)
        bb.order(ByteOrder.nativeOrder())

        indexBuffer = bb.asIntBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)
    }

    private fun getMVP(): FloatArray {
        val mvp = FloatArray(16)

        Matrix.setIdentityM(mvp, 0)

        return mvp
    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)

        return shader
    }

    private fun draw() {
        // Draw texture
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // This sets the colour for the next glClear; the clear above uses whichever colour was
        // already set.
        GLES20.glClearColor(0f, 0f, 0f, 0f)

        var w: Int
        var h: Int
        var x = 0
        var y = 0

        // Compares aspect ratios without dividing. Example: video 1920x1080 on a 1080x1920 surface
        // gives 1920*1920 > 1080*1080, so w = 1080, h = 1080*1080/1920 = 607 and y = (1920-607)/2
        // = 656, which centres the frame vertically.
        if (videoWidth * surfaceHeight > videoHeight * surfaceWidth) {
            // limited by narrow width; reduce height
            w = surfaceWidth
            h = surfaceWidth * videoHeight / videoWidth
            y = (surfaceHeight - h) / 2
        } else {
            // limited by short height; restrict width
            h = surfaceHeight
            w = surfaceHeight * videoWidth / videoHeight
            x = (surfaceWidth - w) / 2
        }

        GLES20.glViewport(x, y, w, h)

        // Select our shader.
        GLES20.glUseProgram(program)
        val mvp = getMVP()

        // Set the texture matrix.

        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[0])
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferHandles[1])


        GLES20.glEnableVertexAttribArray(vertexHandle)

        // The stride is 5 floats (20 bytes): position reads 3 floats at offset 0 and uvs reads 2
        // floats at byte offset 12 of the bound VBO.
        GLES20.glVertexAttribPointer(
            vertexHandle, 3, GLES20.GL_FLOAT, false, 5 * 4,
            0
        )

        GLES20.glEnableVertexAttribArray(uvsHandle)
        GLES20.glVertexAttribPointer(
            uvsHandle, 2, GLES20.GL_FLOAT, false, 5 * 4,
            3 * 4
        )


        GLES20.glDrawElements(
            GLES20.GL_TRIANGLE_STRIP, indices.size, GLES20.GL_UNSIGNED_INT, 0
        )
    }

    /**
     * Runs on the GL thread after the SurfaceTexture exists. It compiles and links the program,
     * caches the attribute and uniform locations that draw() uses, uploads the quad into two
     * buffer objects, and sets up an external texture with clamped edges and alpha blending.
     */
    fun surfaceCreated() {
        val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create empty OpenGL ES Program
        var prg = GLES20.glCreateProgram()

        // add the vertex shader to program
        GLES20.glAttachShader(prg, vertexShader)

        // add the fragment shader to program
        GLES20.glAttachShader(prg, fragmentShader)

        // creates OpenGL ES program executable
        GLES20.glLinkProgram(prg)

        // get handles to the shader attributes and uniforms
        vertexHandle = GLES20.glGetAttribLocation(prg, "vertexPosition")
        uvsHandle = GLES20.glGetAttribLocation(prg, "uvs")
        texMatrixHandle = GLES20.glGetUniformLocation(prg, "texMatrix")
        mvpHandle = GLES20.glGetUniformLocation(prg, "mvp")
        samplerHandle = GLES20.glGetUniformLocation(prg, "texSampler")

        program = prg

        GLES20.glGenBuffers(2, bufferHandles, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[0])
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertices.size * 4,
            vertexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferHandles[1])
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            indices.size * 4,
            indexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )

        // Generate texture.
        GLES20.glGenTextures(1, textureHandles, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureHandles[0])

        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
        )

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        Log.d(TAG, "gl initialized")
    }

    /**
     * Waits in 1 ms steps, logging each timeout, with no limit; wait releases lock so the frame
     * listener can take it and set the flag. Clearing the flag afterwards consumes this frame's
     * notice.
     */
    private fun waitTillFrameAvailable() {
        synchronized(lock) {
            while (!frameAvailable) {

                lock.wait(1)

                // check for missing frame
                if (!frameAvailable) {
                    Log.e(TAG, "Surface frame wait timed out")
                }
            }

            frameAvailable = false
        }
    }

    /**
     * Any exception from a pass is logged and reported as false, including the one from a null
     * decoder before the codec starts.
     */
    fun onDrawFrame(gl: GL10?) : Boolean {
        try {
            synchronized(lock) {
                return decodeAndDraw()
            }
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "cannot decodeAndDraw()")
        }
        return false
    }

    fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height

        surfaceListener!!.onSurfaceChanged(width, height)
    }

    /**
     * An existing codec still renders into the old Surface, so it is released and startDecoder is
     * re-armed; the next decodeAndDraw then builds it against the new Surface. The old Surface and
     * SurfaceTexture are released before they are replaced.
     */
    fun onSurfaceCreated(glUnused: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])

        synchronized(lock) {
            if (decoder != null) {
                stopScreenrecord()
                startDecoder = true
            }
        }
        if (::surface.isInitialized) {
            surface.release()
        }
        if (::surfaceTexture.isInitialized) {
            surfaceTexture.release()
        }

        surfaceTexture =
            SurfaceTexture(textures[0])
        surfaceTexture.setOnFrameAvailableListener {
            synchronized(lock) {
                frameAvailable = true
                lock.notifyAll()
            }
        }

        try {
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight)
            Log.d(TAG, "setDefaultBufferSize()")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        surface = Surface(surfaceTexture)

        surfaceListener?.let {
            it.onSurfaceCreated(surfaceTexture, surface)
        }

        surfaceCreated()
    }
}
