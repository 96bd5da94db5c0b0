/*
 * Splits an H.264 Annex B byte stream from an InputStream into NAL units on a worker thread and
 * hands them one at a time to a MediaCodec feeder. start() launches the worker, which slides a
 * three-byte window over the input. After the first 00 00 01, each later match pushes the
 * collected bytes onto outBufQueue. readSampleData() pops the oldest unit under the same lock,
 * flags it as key frame or codec config, and copies it without its trailing start code.
 * keepRunning is the only stop signal, and stop() waits on the thread that start() stored in t.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.media.MediaCodec
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.ArrayDeque

import kotlin.concurrent.thread

class H264InputStreamExtractor(context: Context, val inputStream: InputStream) {
    /**
     * Worker created by start() and joined by stop().
     */
    var t: Thread? = null
    /**
     * Set by the caller's thread and by the worker at end of stream; volatile so the worker's loop
     * condition sees a change made by stop().
     */
    @Volatile var keepRunning = false

    /**
     * Filled by the worker and drained by readSampleData(); ArrayDeque does no locking itself, so
     * every access here goes through lock.
     */
    val outBufQueue: ArrayDeque<ByteArray> = ArrayDeque<ByteArray>()
    /**
     * Written at the head of each new collector so every queued unit begins with 00 00 01 and the
     * is*Nal checks find the header byte at index 3.
     */
    val startCode = byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x01)

    val minNalThreshold = 4
    val maxNalThreshold = 10

    var doBuffering = true

    var lock: Any = Any()


    /**
     * Masks the header byte to its low five bits, the H.264 nal_unit_type, and accepts type 5
     * whatever the nal_ref_idc bits are; queued units are at least six bytes (prefix plus closing
     * start code), so index 3 exists.
     */
    private fun isIDRNal(buf: ByteArray): Boolean // IDR
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && (buf[3].toInt() and 0x1f).toByte() == 0x05.toByte()
    }

    /**
     * Exact match on 0x68 (nal_ref_idc 3, type 8); a PPS header with other nal_ref_idc bits is not
     * matched and ends up with flags 0.
     */
    private fun isPPSNal(buf: ByteArray): Boolean // PPS
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && buf[3] == 0x68.toByte()
    }

    /**
     * Exact match on 0x67 (nal_ref_idc 3, type 7); other nal_ref_idc bits fall through to flags 0.
     */
    private fun isSPSNal(buf: ByteArray): Boolean // SPS
    {
        return buf[0] == 0x00.toByte()
                && buf[1] == 0x00.toByte()
                && buf[2] == 0x01.toByte()
                && buf[3] == 0x67.toByte()
    }


    /**
     * The window holds the three most recent bytes, oldest first.
     */
    private fun isStartCode(sequence: ByteArray): Boolean {
        return (sequence[0] == 0x00.toByte() && sequence[1] == 0x00.toByte()
                && sequence[2] == 0x01.toByte())
    }

    /**
     * Byte-at-a-time scanner. Before the first start code only the window moves; afterwards each
     * byte is also appended to the collector. When the window matches again, the collector is
     * queued and restarted with the prefix. Example: input 00 00 01 67 AA 00 00 01 queues 00 00 01
     * 67 AA 00 00 01.
     */
    private fun startProcessing() {
        val nBuf = ByteArray(3)
        val nBufAdd = ByteArray(1)
        // becomes true once the first start code has been seen
        var nalFound = false

        val byteArrayOutputStream = ByteArrayOutputStream(1024 * 1024)
        byteArrayOutputStream.write(startCode)

        while (keepRunning) {
            Log.d(TAG, "kep running ")
            var nRead = 0
            // Blocks until a byte or end of stream arrives, so keepRunning is only rechecked after
            // that.
            nRead = inputStream.read(nBufAdd, 0, 1)

            // Bytes collected since the last start code are dropped here, because only a following
            // start code queues a unit.
            if (nRead < 0) {
                Log.d(TAG, "cannot read more...")
                keepRunning = false
                return
            }

            nBuf[0] = nBuf[1]
            nBuf[1] = nBuf[2]
            nBuf[2] = nBufAdd[0]

            // Appending before the match test puts the closing 00 00 01 inside the queued unit;
            // getNalSizeWithoutSuffix() trims it later.
            if (nalFound) {
                byteArrayOutputStream.write(nBufAdd)
            }

            if (isStartCode(nBuf)) {
                if (nalFound) {
                    // toByteArray() returns a new array, so the reset() below leaves the queued
                    // unit intact.
                    val newNal = byteArrayOutputStream.toByteArray()

                    synchronized(lock) {
                        outBufQueue.addLast(newNal)
                        Log.d(TAG, "getting nal: ${newNal.size}(total=${outBufQueue.size})")
                    }
                    byteArrayOutputStream.reset()
                    byteArrayOutputStream.write(startCode)
                } else {
                    // The first start code only opens collection; the prefix already written
                    // represents it.
                    nalFound = true
                }
            }
        }
        Log.d(TAG, "done processing")
    }

    /**
     * Chunked variant of startProcessing() reading through an NIO channel; start() in this class
     * runs startProcessing() instead.
     */
    private fun startProcessingBuffered() {
        val nBuf = ByteArray(3)
        val nBufAdd = ByteArray(1)
        // becomes true once the first start code has been seen
        var nalFound = false

        var byteArrayOutputStream = ByteArrayOutputStream(1024 * 1024)
        var byteBuffer = ByteBuffer.allocate(1024 * 1024)
        var readableByteChannel = Channels.newChannel(inputStream)
        var nRead = -1

        // need to start buffer with start code (added at the beginning),
        // because we record nals when next start code is detected
        byteArrayOutputStream.write(startCode)

        while (keepRunning) {
            Log.d(TAG, "while(keepRunning)=$keepRunning")
            nRead = 0
            // A pass may need several channel reads to reach 1024 bytes; end of stream returns at
            // once, so bytes read in this pass are never scanned.
            while (nRead < 1024) {
                val readOut = readableByteChannel.read(byteBuffer)
                if (readOut < 0) {
                    Log.d(TAG, "nRead<0")
                    keepRunning = false
                    return
                }
                nRead += readOut
            }
            // move pointer to the beginning, so we can read from it
            byteBuffer.flip()

            while (byteBuffer.hasRemaining()) {

                byteBuffer.get(nBufAdd)

                nBuf[0] = nBuf[1]
                nBuf[1] = nBuf[2]
                nBuf[2] = nBufAdd[0]

                if (nalFound) {
                    byteArrayOutputStream.write(nBufAdd)
                }

                if (isStartCode(nBuf)) {
                    if (nalFound) {
                        val newBufBytes = byteArrayOutputStream.toByteArray()
                        synchronized(lock) {
                            outBufQueue.addLast(newBufBytes)
                            Log.d(TAG, "getting nal: ${newBufBytes.size}(total=${outBufQueue.size})")
                        }

                        byteArrayOutputStream.reset()
                        // no need to clear byteBuffer

                        // need to put start code again,
                        // because we record nals when next start code is detected
                        byteArrayOutputStream.write(startCode)
                    } else {
                        nalFound = true
                    }
                }
            }
            // After the drain, position equals limit, so flip() sets position to 0 and keeps limit
            // at the count just scanned; later reads refill only up to that limit.
            byteBuffer.flip()
        }
        Log.d(TAG, "done processing")
    }

    /**
     * Snapshot only; the worker may queue more right after the lock is released.
     */
    fun getExtractedCount(): Int {
        synchronized(lock) {
            return outBufQueue.size
        }
    }

    /**
     * Every queued unit ends with the start code that closed it, so the first branch applies: 00
     * 00 01 67 AA 00 00 01 (8 bytes) returns 5.
     */
    fun getNalSizeWithoutSuffix(buf: ByteArray): Int {
        var nalSizeWithoutSuffix = buf.size
        // remove suffix bytes, which may be part of next start code
        if (buf[buf.size - 1] == 0x01.toByte() && buf[buf.size - 2] == 0x00.toByte() && buf[buf.size - 3] == 0x00.toByte()) {
            nalSizeWithoutSuffix = buf.size - 3
        } else if (buf[buf.size - 1] == 0x01.toByte() && buf[buf.size - 2] == 0x00.toByte() && buf[buf.size - 3] == 0x00.toByte() && buf[buf.size - 4] == 0x00.toByte()) {
            nalSizeWithoutSuffix = buf.size - 4
        }
        return nalSizeWithoutSuffix
    }

    // return NAL size or -1 when no NAL is queued
    fun readSampleData(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo): Int {

        // Only the removal holds the lock; classifying and copying happen outside it while the
        // worker keeps queueing.
        val nal = synchronized(lock) {
            if (outBufQueue.size > 0) {
                outBufQueue.removeFirst()
            } else {
                null
            }
        }

        if (nal != null) {
            // Flags are overwritten rather than combined; when the queue is empty bufferInfo is
            // left untouched.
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
            // Writes at the buffer's current position and advances it; ByteBuffer.put throws
            // BufferOverflowException if too little room remains.
            buffer.put(nal, 0, nalSizeWithoutSuffix)
            return nalSizeWithoutSuffix
        }
        return -1
    }

    /**
     * keepRunning must be true before the thread starts, or its loop exits immediately. Any
     * exception from the scanner is printed and ends the worker.
     */
    fun start() {
        keepRunning = true
        t = thread {
            try {
                Log.d(TAG, "before startProcessingBuffered()")
                startProcessing()
                Log.d(TAG, "after startProcessingBuffered()")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The stream is not closed here, so join() returns only after the worker's pending read()
     * yields a byte or end of stream. If start() never ran, t!! throws inside the try and the
     * exception is printed.
     */
    fun stop() {
        keepRunning = false
        try {
            t!!.join()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object
    {
        const val TAG = "H264ISE"
    }
}
