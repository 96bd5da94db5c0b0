package eu.dranovo.hackendebug.screencap

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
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
 * Plays the mirrored device's audio: AAC and Opus are decoded with MediaCodec, raw PCM goes straight
 * to the AudioTrack.
 */
class AudioPlayer {

    companion object {
        const val TAG = "AudioPlayer"
    }

    private var job: Job? = null

    fun start(
        scope: CoroutineScope,
        audioFormat: () -> MediaFormat?,
        nextSample: () -> MediaCodecSample?,
        onError: (Exception) -> Unit
    ) {
        stop()
        job = scope.launch(Dispatchers.Default) {
            var decoder: MediaCodec? = null
            var track: AudioTrack? = null
            var configuredFormat: MediaFormat? = null
            var pending: MediaCodecSample? = null
            val info = MediaCodec.BufferInfo()
            try {
                while (isActive) {
                    val format = audioFormat()
                    if (format == null) {
                        delay(10)
                        continue
                    }
                    if (format !== configuredFormat) {
                        decoder?.stop()
                        decoder?.release()
                        track?.release()
                        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val channelMask = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                            AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
                        track = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4, AudioTrack.MODE_STREAM)
                        track.play()
                        val mime = format.getString(MediaFormat.KEY_MIME)!!
                        decoder = if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) null else
                            MediaCodec.createDecoderByType(mime).apply {
                                configure(format, null, null, 0)
                                start()
                            }
                        configuredFormat = format
                        Log.d(TAG, "audio configured for $format")
                    }

                    val sample = pending ?: nextSample()
                    pending = null
                    val codec = decoder
                    if (codec == null) {
                        // Raw PCM: written as it comes.
                        if (sample != null) track!!.write(sample.buffer, 0, sample.bufferInfo.size)
                        else delay(5)
                        continue
                    }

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
                        val out = codec.getOutputBuffer(outIndex)!!
                        val pcm = ByteArray(info.size)
                        out.position(info.offset)
                        out.get(pcm)
                        track!!.write(pcm, 0, pcm.size)
                        codec.releaseOutputBuffer(outIndex, false)
                    }
                }
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    Log.e(TAG, "audio playback failed: $e")
                    onError(e)
                }
            } finally {
                try {
                    decoder?.stop()
                    decoder?.release()
                    track?.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun stop() {
        runBlocking { job?.cancelAndJoin() }
        job = null
    }
}
