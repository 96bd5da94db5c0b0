/*
 * Reads framed audio packets from a socket until running turns false or an I/O error occurs,
 * passing each sample to onNextAudioSample. Each frame starts with a 16-byte big-endian header: an
 * 8-byte pts, a 4-byte size and 4-byte flags. A header of all -1 hands the stream to
 * processMediaFormatForAudio; otherwise size bytes of payload follow.
 */
package eu.dranovo.hackendebug.screencap

import android.media.MediaCodec
import android.util.Log
import eu.dranovo.hackendebug.utils.MediaCodecSample
import eu.dranovo.hackendebug.utils.readExactly
import java.io.BufferedInputStream
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

suspend fun TargetConnection.receiveAudioLoop(audioSocket: Socket): Int {
    BufferedInputStream(audioSocket.getInputStream()).use { audioStream ->
        val headerBuffer = ByteArray(16)

        while (running) {
            try {
                readExactly(audioStream, headerBuffer, 16)

                val header = ByteBuffer.wrap(headerBuffer).order(ByteOrder.BIG_ENDIAN)
                val pts = header.long  //pts
                val buffSize = header.int  //buffer size
                val flags = header.int  //flags

                // a header of all -1 values announces the media format
                if (pts == -1L && buffSize == -1 && flags == -1) {
                    // format
                    processMediaFormatForAudio(audioStream)
                } else {
                    // A negative size without the full format marker, such as -1 with pts 5, ends
                    // the loop through the IOException handler below.
                    if (buffSize < 0) {
                        throw IOException("Invalid audio buffer size $buffSize")
                    }
                    val info = MediaCodec.BufferInfo()
                    info.presentationTimeUs = pts
                    info.size = buffSize
                    info.offset = 0
                    info.flags = flags
                    try {
                        val buffer = readExactly(audioStream, buffSize)
                        // If onNextAudioSample is null, the sample is read and then dropped.
                        onNextAudioSample?.invoke(MediaCodecSample(buffer, info))
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        // Log.d returns an Int, which becomes this function's result whenever the loop ends.
        return Log.d(TAG, "Stopped receiving audio")
    }
}
