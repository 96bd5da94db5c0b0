/*
 * Splits an H.264 Annex B stream read from a FileDescriptor into NAL units for a MediaCodec
 * feeder. start() recreates two empty dump files in the cache directory and runs
 * startProcessingBuffered() on a worker thread. The worker queues each unit in outBufQueue under
 * lock, prefixed with 00 00 01 and ending with the start code that closed it. readSampleData()
 * pops units, flags key frames and SPS/PPS, and strips the closing start code. stop() closes the
 * stream before joining, so a worker blocked in a read ends with an exception instead of waiting
 * for data.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.media.MediaCodec
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque

import kotlin.concurrent.thread

// reads a stream from a file descriptor, extracts and buffers NAL units in outBufQueue
class H264StreamExtractor(context: Context, fd: FileDescriptor) {
    /**
     * Wraps the descriptor for the whole lifetime of the instance; stop() closes it, and reads
     * through it or its channel fail after that.
     */
    val fis: FileInputStream = FileInputStream(fd)
    var t: Thread? = null
    /**
     * Volatile because stop() writes it from another thread while the worker's loop reads it.
     */
    @Volatile var keepRunning = false

    var totalRead = 0
    var totalUsed = 0
    var totalNalUnits = 0

    /**
     * Shared between worker and readSampleData(); ArrayDeque is unsynchronized, so every access
     * holds lock.
     */
    val outBufQueue: ArrayDeque<ByteArray> = ArrayDeque<ByteArray>()
    /**
     * Prefix for each collector so queued units start with 00 00 01 and the header byte sits at
     * index 3.
     */
    val startCode = byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x01)

    val minNalThreshold = 4
    val maxNalThreshold = 10

    var doBuffering = true
    /**
     * start() deletes and recreates this file and nalFile as empty files.
     */
    val streamFile = File(context.cacheDir, "stream.dump")
    val nalFile = File(context.cacheDir, "nal.dump")

    var lastExtractedTs: Long = -1

    var avgNalTime: Long = 0
    var nMeasurements: Long = 0

    var lock: Any = Any()


    /**
     * Tests the low five bits of the header byte (nal_unit_type 5) and ignores nal_ref_idc; queued
     * units have at least six bytes.
     */
    private fun isIDRNal(buf: ByteArray): Boolean // IDR
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && (buf[3].toInt() and 0x1f).toByte() == 0x05.toByte()
    }

    /**
     * Exact 0x68 only; PPS headers with other nal_ref_idc bits get flags 0.
     */
    private fun isPPSNal(buf: ByteArray): Boolean // PPS
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && buf[3] == 0x68.toByte()
    }

    /**
     * Exact 0x67 only; SPS headers with other nal_ref_idc bits get flags 0.
     */
    private fun isSPSNal(buf: ByteArray): Boolean // SPS
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && buf[3] == 0x67.toByte()
    }


    private fun isStartCode(sequence: ByteArray): Boolean {
        return (sequence[0] == 0x00.toByte() && sequence[1] == 0x00.toByte()
                && sequence[2] == 0x01.toByte())
    }

    /**
     * Unbuffered scanner with one read() per byte. It produces the same queued units as the
     * buffered one, e.g. 00 00 01 68 BB 00 00 01 for that input.
     */
    private fun startProcessing() {
        val nBuf = ByteArray(3)
        val nBufAdd = ByteArray(1)
        // becomes true once the first start code has been seen
        var nalFound = false

        val byteArrayOutputStream = ByteArrayOutputStream(1024 * 1024)

        byteArrayOutputStream.write(startCode)

        while (keepRunning) {
            var nRead = 0
            nRead = fis.read(nBufAdd, 0, 1)

            // End of stream discards the partly collected unit.
            if (nRead < 0) {
                Log.d(TAG, "cannot read more...")
                keepRunning = false
                return
            }

            nBuf[0] = nBuf[1]
            nBuf[1] = nBuf[2]
            nBuf[2] = nBufAdd[0]

            if (nalFound) {
                byteArrayOutputStream.write(nBufAdd)
            }

            if (isStartCode(nBuf)) {
                if (nalFound) {
                    val lastFoundUnit = byteArrayOutputStream.toByteArray()
                    synchronized(lock) {
                        outBufQueue.addLast(lastFoundUnit)
                        Log.d(TAG, "getting nal: ${lastFoundUnit.size}(total=${outBufQueue.size})")
                    }
                    byteArrayOutputStream.reset()
                    byteArrayOutputStream.write(startCode)
                } else {
                    nalFound = true
                }
            }
        }
        Log.d(TAG, "done processing")
    }

    private fun startProcessingBuffered() {
        val nBuf = ByteArray(3)
        val nBufAdd = ByteArray(1)
        // becomes true once the first start code has been seen
        var nalFound = false

        var byteArrayOutputStream = ByteArrayOutputStream(1024 * 1024)
        var byteBuffer = ByteBuffer.allocate(1024 * 1024)
        // FileChannel over the same descriptor; closing fis in stop() closes it too, which makes a
        // blocked read throw.
        var readableByteChannel = fis.channel

        byteArrayOutputStream.write(startCode)

        while (keepRunning) {
            var nRead = 0
            // Reads until at least 1024 bytes arrived in this pass; on end of stream it returns at
            // once, so those bytes and the unit being collected are dropped.
            while (nRead < 1024) {
                val readOut = readableByteChannel.read(byteBuffer)
                if (readOut < 0) {
                    Log.d(TAG, "nRead<0")
                    keepRunning = false
                    return
                }
                nRead += readOut
            }

            // Window scan reads from position 0 up to the bytes just filled.
            byteBuffer.flip() // move pointer from writing to reading

            while (byteBuffer.hasRemaining()) {

                byteBuffer.get(nBufAdd)

                nBuf[0] = nBuf[1]
                nBuf[1] = nBuf[2]
                nBuf[2] = nBufAdd[0]

                // Appended before the match test so the closing start code becomes the unit's
                // tail.
                if (nalFound) {
                    byteArrayOutputStream.write(nBufAdd)
                }

                if (isStartCode(nBuf)) {
                    if (nalFound) {
                        // toByteArray() copies, so reset() below does not alter the queued array.
                        var newBufBytes = byteArrayOutputStream.toByteArray()
                        synchronized(lock) {
                            outBufQueue.addLast(newBufBytes)
                            Log.d(TAG, "getting nal: ${newBufBytes.size}(total=${outBufQueue.size})")
                        }

                        byteArrayOutputStream.reset()
                        // no need to clear byteBuffer

                        byteArrayOutputStream.write(startCode)
                    } else {
                        // The first match opens collection; its bytes are covered by the prefix
                        // written at setup.
                        nalFound = true
                    }
                }
            }
            // With the buffer drained, flip() resets position to 0 and sets limit to the count
            // just scanned, which caps the next refill at that size.
            byteBuffer.flip()
        }
        Log.d(TAG, "done processing")
    }

    fun getExtractedCount(): Int {
        synchronized(lock) {
            return outBufQueue.size
        }
    }

    /**
     * Trims the closing start code: 00 00 01 65 CC DD 00 00 01 (9 bytes) returns 6.
     */
    fun getNalSizeWithoutSuffix(buf: ByteArray): Int {
        var nalSizeWithoutSuffix = buf.size
        // remove suffix bytes, which may be part of next start code
        if (buf[buf.size - 3] == 0x00.toByte() && buf[buf.size - 2] == 0x00.toByte() && buf[buf.size - 1] == 0x01.toByte()) {
            nalSizeWithoutSuffix = buf.size - 3
        } else if (buf[buf.size - 4] == 0x00.toByte() && buf[buf.size - 3] == 0x00.toByte() && buf[buf.size - 2] == 0x00.toByte() && buf[buf.size - 1] == 0x01.toByte()) {
            nalSizeWithoutSuffix = buf.size - 4
        }
        return nalSizeWithoutSuffix
    }

    // return NAL size or -1 when no NAL is queued
    fun readSampleData(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo): Int {

        // Removal is the only step under the lock, so the worker is held up only briefly.
        val nal = synchronized(lock) {
            if (outBufQueue.size > 0) {
                outBufQueue.removeFirst()
            } else {
                null
            }
        }

        if (nal != null) {
            // Flags replace whatever the caller left; on an empty queue bufferInfo keeps its old
            // flags.
            if (isIDRNal(nal)) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
            } else if (isSPSNal(nal)) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                Log.d(TAG, "NAL processing. found config nal")
            } else if (isPPSNal(nal)) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                Log.d(TAG, "NAL processing. found config nal")
            } else {
                // Every other NAL type, including non-IDR slices, gets no flag.
                bufferInfo.flags = 0
            }

            val nalSizeWithoutSuffix = getNalSizeWithoutSuffix(nal)
            // Copies at the destination's position and advances it; ByteBuffer.put throws
            // BufferOverflowException when too little space remains.
            buffer.put(nal, 0, nalSizeWithoutSuffix)
            return nalSizeWithoutSuffix
        }
        return -1
    }

    /**
     * Truncates both dump files by deleting and recreating them, then sets keepRunning before the
     * thread starts so its loop runs.
     */
    fun start() {
        if (streamFile.exists()) {
            streamFile.delete()
        }
        streamFile.createNewFile()

        if (nalFile.exists()) {
            nalFile.delete()
        }
        nalFile.createNewFile()

        keepRunning = true
        t = thread {
            try {
                // Exceptions from the scanner, including the one caused by stop() closing the
                // channel, are printed and end the worker.
                startProcessingBuffered()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun stop() {
        keepRunning = false
        try {
            // Closing first unblocks a worker waiting in the channel read, so the join below does
            // not wait for more data.
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // If start() never ran, t!! throws inside the try and the exception is printed.
            t!!.join()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val TAG = "H264StreamExtractor"
    }
}
