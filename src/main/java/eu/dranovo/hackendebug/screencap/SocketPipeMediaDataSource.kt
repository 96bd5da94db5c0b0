package eu.dranovo.hackendebug.screencap

import android.media.MediaDataSource
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile

/**
 * Media data source that reads sequentially from the stdout
 * stream of an adb process. The size is reported as unknown.
 * The temporary file is truncated on creation.
 */
@RequiresApi(Build.VERSION_CODES.M)
class SocketPipeMediaDataSource(val readFd: FileDescriptor, tmpFile: File) : MediaDataSource() {
    @Volatile
    var keepReading = true
    val raf = RandomAccessFile(tmpFile, "rws")
    val stdoutStream = FileInputStream(readFd)

    init {
        raf.setLength(0L)
    }

    /**
     * Position is ignored. Data arrive strictly in stream order, and -1 at end of stream signals
     * the end.
     */
    override fun readAt(position: Long, buffer: ByteArray?, offset: Int, size: Int): Int {
        Log.d(TAG, "readAt: $position| offset=$offset | size=$size | raf.length=${raf.length()} | buffer.size()=${buffer?.size}")
        return stdoutStream.read(buffer, offset, size)
    }

    override fun getSize(): Long {
        // -1 reports an unknown size.
        return -1
    }

    /**
     * Neither the stream nor the file is closed here.
     */
    override fun close() {
        Log.d(TAG, "close()")
    }

    companion object {
        const val TAG = "SocketPipeMedia"
    }
}
