/*
 * Starts mirroring a device. The connection is opened with callbacks that hand each video and
 * audio format and sample to the recorder, through coroutines on the lifecycle scope, and also to
 * the activity's stored formats and sample queues. After that, the renderer starts, and the audio
 * player starts too when audio is enabled. Both drain those queues and read the stored formats
 * through lambdas.
 */
package eu.dranovo.hackendebug.screencap

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.Surface
import androidx.lifecycle.lifecycleScope
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ScreenRecordDeviceInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal fun ScreenMirrorActivity.startMirroring(
    device: Ref.ObjectRef<AndroidDevice>,
    maxSize: String,
    enableAudio: Boolean,
    cameraSize: Ref.ObjectRef<String>,
    cameraFacing: Ref.ObjectRef<String>,
    lockVideoOrientation: Ref.ObjectRef<String>,
    surface: Surface,
    onVideoSizeChanged: (Int, Int) -> Unit
) {
    Log.d(TAG, "Starting mirroring device ${device.element}")

    // The Ref parameters are unwrapped once here, so later changes to their elements do not affect
    // this session.
    targetConnection.start(device.element,
        onDeviceInfo = { deviceInfo: ScreenRecordDeviceInfo -> Log.d(TAG, "Received device info: ${deviceInfo.name} - ${deviceInfo.width}x${deviceInfo.height}") },
        onVideoFormatChanged = {
            Log.d(TAG, "onFormatChanged: $it")
            lifecycleScope.launch {
                // Passes whatever audio format onAudioFormatChanged has stored by the time this
                // coroutine runs.
                recorder.addTracks(it, initialAudioFormat, { e -> onError(e) })
            }
            initialVideoFormat = it
        },
        onNextVideoSample = {
            lifecycleScope.launch {
                recorder.addVideoSample(it)
            }
            videoSamples.add(it)
        },
        onAudioFormatChanged = {
            initialAudioFormat = it
        },
        onNextAudioSample = {
            lifecycleScope.launch {
                recorder.addAudioSample(it)
            }
            audioSamples.add(it)
        },
        onControlSocketConnected = {},
        onControlMsg = { deviceMessage ->
            Log.d(TAG, "Received message: ${deviceMessage.type}")
            // Type 0 carries the target device's clipboard text
            if (deviceMessage.type == 0) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Target device clip text", deviceMessage.text)
                clipboard.setPrimaryClip(clip)
            }
        },
        onError,
        maxSize = maxSize,
        enableAudio = enableAudio,
        videoSourceCamera = videoSourceCamera,
        cameraSize = cameraSize.element,
        cameraFacing = cameraFacing.element,
        lockVideoOrientation = lockVideoOrientation.element
    )

    // The format and samples are passed as lambdas, so the renderer reads the current stored
    // format and pulls queued samples on demand, even after this call returns.
    screenRenderer.start(lifecycleScope, surface, { initialVideoFormat }, { videoSamples.poll() }, onVideoSizeChanged, onError)

    if (enableAudio) {
        audioPlayer.start(lifecycleScope, { initialAudioFormat }, { audioSamples.poll() }, onError)
        Log.d(TAG, "Enabled audio")
    }
}
