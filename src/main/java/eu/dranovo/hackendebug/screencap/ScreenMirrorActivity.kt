package eu.dranovo.hackendebug.screencap

import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.MediaCodecSample
import eu.dranovo.hackendebug.utils.PreferenceProvider

import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Mirrors the screen (and, if enabled in the settings, the audio) of the device passed as
 * "key.android.device" through TargetConnection, sends touches back to it and records the stream
 * with Recorder.
 */
class ScreenMirrorActivity : AppCompatActivity() {

    val TAG = "ScreenMirrorAct"

    lateinit var targetConnection: TargetConnection
    val recorder: Recorder by viewModels()

    val screenRenderer = ScreenRenderer()
    val audioPlayer = AudioPlayer()

    // Filled by TargetConnection on its IO threads, emptied by the renderer and the audio player.
    val videoSamples = ConcurrentLinkedQueue<MediaCodecSample>()
    val audioSamples = ConcurrentLinkedQueue<MediaCodecSample>()

    @Volatile
    var initialVideoFormat: MediaFormat? = null

    @Volatile
    var initialAudioFormat: MediaFormat? = null

    var videoWidth = -1
    var videoHeight = -1

    var videoSourceCamera = false
    var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    lateinit var surfaceView: SurfaceView
    lateinit var butRecord: ImageButton
    lateinit var startRecordingDrawable: Drawable
    lateinit var stopRecordingDrawable: Drawable

    val onError: (Exception) -> Unit = { e ->
        Log.e(TAG, "Mirroring error: $e")
        runOnUiThread {
            Toast.makeText(this, getString(R.string.err_mirroring_x, e.message), Toast.LENGTH_LONG).show()
        }
    }

    fun onRecordingError(e: Exception) {
        Log.e(TAG, "Recording error: $e")
        lifecycleScope.launch {
            recorder.stop()
            showStartRecordingIcon(this@ScreenMirrorActivity)
            restoreOriginalOrientation(this@ScreenMirrorActivity)
            Toast.makeText(this@ScreenMirrorActivity, getString(R.string.err_recording_x, e.message),
                Toast.LENGTH_LONG).show()
        }
    }

    // "1080p" -> "1080"; any other stored value means no size limit ("0").
    private fun getMaxSizeFromPrefs(): String {
        val res = PreferenceProvider.getDefaultSharedPreferences(this)
            .getString(getString(R.string.pref_key_vid_resolution), "1080p").removeSuffix("p")
        return if (res in arrayOf("240", "480", "720", "1080")) res else "0"
    }

    // Letterboxes the surface inside its parent so the video keeps its aspect ratio; touches are
    // mapped with the same sizes.
    private fun fitSurfaceToVideo() {
        val parent = surfaceView.parent as View
        if (videoWidth <= 0 || videoHeight <= 0 || parent.width == 0 || parent.height == 0) return
        val params = surfaceView.layoutParams
        if (videoWidth * parent.height > videoHeight * parent.width) {
            params.width = parent.width
            params.height = parent.width * videoHeight / videoWidth
        } else {
            params.width = parent.height * videoWidth / videoHeight
            params.height = parent.height
        }
        surfaceView.layoutParams = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val device = Ref.ObjectRef<AndroidDevice>()
        device.element = intent.getParcelableExtra("key.android.device")
        if (device.element == null) {
            Toast.makeText(this, getString(R.string.err_no_device_selected), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setContentView(R.layout.activity_screen_mirror)
        surfaceView = findViewById(R.id.svMirror)
        butRecord = findViewById(R.id.butRecord)
        startRecordingDrawable = resources.getDrawable(R.drawable.start_recording, null)
        stopRecordingDrawable = resources.getDrawable(R.drawable.stop_recording, null)
        originalOrientation = requestedOrientation

        targetConnection = TargetConnection(this, AdbClient2(AdbServerService.getClientToken(this)), lifecycleScope)

        val enableAudio = PreferenceProvider.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.key_enable_mirroring_audio), false)
        val cameraSize = Ref.ObjectRef<String>()
        val cameraFacing = Ref.ObjectRef<String>()
        val lockVideoOrientation = Ref.ObjectRef<String>()

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                startMirroring(device, getMaxSizeFromPrefs(), enableAudio, cameraSize, cameraFacing,
                    lockVideoOrientation, holder.surface) { width, height ->
                    runOnUiThread {
                        updateVideoSize(width, height)
                        fitSurfaceToVideo()
                    }
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                screenRenderer.stop()
                audioPlayer.stop()
                // Not tied to the lifecycle, so the server is told to quit even while the activity
                // is being destroyed.
                GlobalScope.launch(Dispatchers.Main) {
                    targetConnection.stop { Log.d(TAG, "mirroring stopped") }
                }
                videoSamples.clear()
                audioSamples.clear()
                initialVideoFormat = null
                initialAudioFormat = null
            }
        })

        surfaceView.setOnTouchListener { v, event ->
            targetConnection.sendTouch(event, v.width, v.height, 0, 0)
            true
        }

        butRecord.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) { toggleRecording(this@ScreenMirrorActivity) }
        }
    }

    override fun onResume() {
        super.onResume()
        AdbServerService.tryNotifyAppResumed(this)
    }

    override fun onPause() {
        super.onPause()
        AdbServerService.tryNotifyAppPaused(this)

        // A recording ends with the visible session, and the screen may rotate again.
        lifecycleScope.launch { recorder.stop() }
        showStartRecordingIcon(this)
        restoreOriginalOrientationOnPause(this)
    }
}
