package eu.dranovo.hackendebug.adb

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AdbClient2.listFiles reading a sync LIST reply, served by a stand-in adb server on the port the
 * client dials (5040): transport switch, `sync:`, then the DENT records and DONE.
 */
@RunWith(RobolectricTestRunner::class)
class SyncListTest {
    private fun record(id: String, mode: Int, size: Int, mtime: Int, name: String): ByteArray {
        val n = name.toByteArray()
        return ByteBuffer.allocate(20 + n.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray()).putInt(mode).putInt(size).putInt(mtime).putInt(n.size).put(n).array()
    }

    /** Serves one listing with [reply] after checking the requests; returns what the client asked to list. */
    private fun <T> serve(reply: List<ByteArray>, client: () -> T): Pair<String, T> {
        var listed = ""
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 5040)) }
        val t = thread {
            server.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val out = s.getOutputStream()
                fun request() = String(ByteArray(String(ByteArray(4).also { input.readFully(it) }).toInt(16)).also { input.readFully(it) })
                assertEquals("host:tport:anysxtoken:tok", request())
                out.write("OKAY".toByteArray() + ByteArray(8))
                assertEquals("sync:sxtoken:tok", request())
                out.write("OKAY".toByteArray())
                val head = ByteBuffer.wrap(ByteArray(8).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                assertEquals("LIST", String(head.array(), 0, 4))
                listed = String(ByteArray(head.getInt(4)).also { input.readFully(it) })
                reply.forEach { out.write(it) }
                out.flush()
            }
        }
        try {
            val result = client()
            t.join()
            return Pair(listed, result)
        } finally {
            server.close()
        }
    }

    @Test
    fun listReplyBecomesTheDirectoryListing() {
        val (listed, files) = serve(listOf(
            record("DENT", 0x41ed, 4096, 0, "."),
            record("DENT", 0x41ed, 4096, 0, ".."),
            record("DENT", 0x81a4, 1234, 0, "b.txt"),
            record("DENT", 0x41f9, 3452, 0, "data"),
            record("DONE", 0, 0, 0, "")
        )) { runBlocking { AdbClient2("tok").listFiles(null, "/sdcard/") } }
        assertEquals("/sdcard/", listed)
        assertEquals(listOf("data", "b.txt"), files.map { it.name })
        assertEquals(listOf(true, false), files.map { it.isDirectory })
        assertEquals(listOf("drwxrwx--x", "-rw-r--r--"), files.map { it.permission })
        assertEquals(listOf("3452", "1234"), files.map { it.size })
        assertEquals(listOf("/sdcard/data", "/sdcard/b.txt"), files.map { it.fullPath })
        assertEquals("1970-01-01 00:00", files[0].modified)
    }

    @Test
    fun anyOtherRecordThanDentOrDoneAbortsTheListing() {
        serve(listOf(record("DNT2", 0x81a4, 1, 0, "x"))) {
            assertThrows(RuntimeException::class.java) { runBlocking { AdbClient2("tok").listFiles(null, "/") } }
        }
    }
}
