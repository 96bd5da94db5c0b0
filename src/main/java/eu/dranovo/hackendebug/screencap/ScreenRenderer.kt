package eu.dranovo.hackendebug.screencap

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import eu.dranovo.hackendebug.utils.MediaCodecSample
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Decodes the mirrored H.264 stream with MediaCodec straight onto the mirror screen's surface.
 */
class ScreenRenderer {

    companion object {
        const val TAG = "ScreenRenderer"
    }

    private var job: Job? = null

    /**
     * Waits for the first video format, then feeds every sample to a decoder configured for it. A
     * new format (size or rotation change) gets a new decoder and is reported through
     * onVideoSizeChanged.
     */
    fun start(
        scope: CoroutineScope,
        surface: Surface,
        videoFormat: () -> MediaFormat?,
        nextSample: () -> MediaCodecSample?,
        onVideoSizeChanged: (Int, Int) -> Unit,
        onError: (Exception) -> Unit
    ) {
        stop()
        job = scope.launch(Dispatchers.Default) {
            var decoder: MediaCodec? = null
            var configuredFormat: MediaFormat? = null
            var pending: MediaCodecSample? = null
            val info = MediaCodec.BufferInfo()
            try {
                while (isActive) {
                    val format = videoFormat()
                    if (format == null) {
                        delay(10)
                        continue
                    }
                    if (format !== configuredFormat) {
                        decoder?.stop()
                        decoder?.release()
                        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                        decoder.configure(format, surface, null, 0)
                        decoder.start()
                        configuredFormat = format
                        Log.d(TAG, "decoder configured for $format")
                        onVideoSizeChanged(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT))
                    }
                    val codec = decoder!!

                    // A sample that found no free input buffer is kept for the next round.
                    val sample = pending ?: nextSample()
                    pending = null
                    if (sample != null) {
                        val index = codec.dequeueInputBuffer(10000)
                        if (index >= 0) {
                            val buffer = codec.getInputBuffer(index)!!
                            buffer.clear()
                            buffer.put(sample.buffer, 0, sample.bufferInfo.size)
                            codec.queueInputBuffer(index, 0, sample.bufferInfo.size,
                                sample.bufferInfo.presentationTimeUs, sample.bufferInfo.flags)
                        } else {
                            pending = sample
                        }
                    }

                    val outIndex = codec.dequeueOutputBuffer(info, if (sample == null) 10000 else 0)
                    if (outIndex >= 0) {
                        codec.releaseOutputBuffer(outIndex, true)
                    }
                }
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    Log.e(TAG, "decoding failed: $e")
                    onError(e)
                }
            } finally {
                try {
                    decoder?.stop()
                    decoder?.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Blocks until the decoder is released, so the surface is not drawn on after this returns.
     */
    fun stop() {
        runBlocking { job?.cancelAndJoin() }
        job = null
    }
}
