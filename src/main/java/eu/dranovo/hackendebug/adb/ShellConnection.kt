/*
 * Wraps a socket to an adb shell session: write sends one command line, and the read variants
 * decode incoming bytes on the IO dispatcher and pass them to a callback as text. With
 * useShellProtocol the stream is parsed as framed packets and an exit code comes back; otherwise
 * raw bytes are forwarded until end of stream. Both reads close the input stream through use,
 * which closes the socket, so writes must not come after reading ends.
 */
package eu.dranovo.hackendebug.adb

import android.util.Log
import eu.dranovo.hackendebug.utils.readExactly
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ShellConnection(
    val socket: Socket,
    val useShellProtocol: Boolean
) {

    companion object {
        val TAG = "ShellConnection"
    }

    private val outStream: OutputStream = socket.getOutputStream()

    /**
     * Returns a code only from the exit packet; raw mode, end of stream, a timeout or any
     * exception yields -1.
     */
    private suspend fun readAndDump(inStream: InputStream, useShellProtocol: Boolean, onResult: (String) -> Unit ) = withContext(Dispatchers.IO) {

        val sbuf = StringBuilder()

        val buffSize = if (useShellProtocol) 262144 else 1024

        val buffer = ByteArray(buffSize)

        try {

            while (isActive) {

                if (useShellProtocol) {

                    // packet header: 1 byte id followed by 4 byte little endian length
                    inStream.readExactly(buffer, 5)
                    val id = buffer[0]

                    val len: Int = ByteBuffer.wrap(buffer, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int

                    if (len > 0) {
                        inStream.readExactly(buffer, len)
                        // id 3 is the exit packet
                        if (id.toInt() != 3) {
                            sbuf.append(buffer.decodeToString(0, len))
                        }
                    }

                    // Flushes whole chunks rather than single lines: packets "ab" then "c\nd"
                    // deliver "abc\nd" in one call.
                    if (sbuf.contains("\n") || sbuf.length > 1024) {
                        val data = sbuf.toString()
                        onResult(data)
                        sbuf.clear()
                    }

                    // A payload of the exit packet was read over the header, so buffer[0] then
                    // holds its first byte.
                    if (id.toInt() == 3) {
                        if (sbuf.isNotEmpty()) {
                            val data = sbuf.toString()
                            onResult(data)
                        }
                        return@withContext buffer[0].toInt()
                    }
                    continue
                }

                Log.d(TAG, "tstxy: reading raw")
                var rlen: Int
                // Loops until read returns -1 at end of stream; a socket timeout throws instead
                // and is caught below.
                do {
                    rlen = inStream.read(buffer)
                    Log.e(TAG, "tstxy: raw read: $rlen")
                    if (rlen > 0) {
                        onResult(buffer.decodeToString(0, rlen))
                    }
                } while (rlen > 0)
                break
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        -1
    }

    fun disconnect() {
        try {
            socket.shutdownInput()
        } catch (e: Exception) {
        }
        Log.d(TAG, "input shut down")

        try {
            socket.shutdownOutput()
        } catch (e: Exception) {
        }
        Log.d(TAG, "output shut down")

        try {
            socket.close()
        } catch (e: Exception) {
        }
        Log.d(TAG, "socket closed")
    }

    /**
     * timeoutMillis becomes the socket read timeout, so a silent peer ends reading with a caught
     * exception; the exit code is discarded.
     */
    suspend fun read(timeoutMillis: Int, onResult: (String) -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                socket.soTimeout = timeoutMillis
                socket
                    .getInputStream().use { inputStream ->
                        readAndDump(inputStream, useShellProtocol, onResult)
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun read(onResult: (String) -> Unit) = withContext(Dispatchers.IO) {

        var exitCode = -1

        try {
            // Zero disables the read timeout, so this blocks until the exit packet or end of
            // stream.
            socket.soTimeout = 0
            socket.getInputStream().use { inputStream ->
                exitCode = readAndDump(inputStream, useShellProtocol, onResult)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        exitCode
    }

    fun write(command: String) {
        // The newline makes the remote shell run the string as one command line.
        val buffer = (command + "\n").toByteArray()
        outStream.write(buffer)
        outStream.flush()
    }

}
