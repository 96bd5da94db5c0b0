package eu.dranovo.hackendebug.screencap

import android.graphics.Point
import android.media.MediaFormat
import android.util.Size
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.utils.MediaCodecSample
import eu.dranovo.hackendebug.utils.NewControlMessage
import eu.dranovo.hackendebug.utils.NewControlMessageType
import eu.dranovo.hackendebug.utils.Position
import eu.dranovo.hackendebug.utils.ScreenRecordDeviceInfo
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TargetConnection reading what the screen server sends on its video and audio sockets, and what it sends on the control socket. */
@RunWith(RobolectricTestRunner::class)
class ScreenStreamHeaderTest {
    private val connection = TargetConnection(RuntimeEnvironment.getApplication(), AdbClient2("tok"), CoroutineScope(Dispatchers.IO))

    @Test
    fun videoStreamStartsWithDeviceMetaThenFormatBlockThenPackets() {
        val meta = ByteBuffer.allocate(68).put("Pixel 7".toByteArray()).position(64)
            .putShort(1080).putShort(2400).array()
        val stream = ByteBuffer.allocate(200)
            .put(meta)
            .putLong(-1).putInt(-1).putInt(-1) // a format block follows
            .putInt(1080).putInt(2400).putInt(4).putInt(3).put(byteArrayOf(0, 0, 0, 1)).put(byteArrayOf(0, 0, 1))
            .putLong(16_666).putInt(5).putInt(1).put(byteArrayOf(0x65, 1, 2, 3, 4))
        val bytes = stream.array().copyOf(stream.position())

        var info: ScreenRecordDeviceInfo? = null
        var format: MediaFormat? = null
        val samples = ArrayList<MediaCodecSample>()
        connection.onDeviceInfo = { info = it }
        connection.onVideoFormatChanged = { format = it }
        connection.onNextVideoSample = { samples.add(it); connection.running = false }
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            connection.videoSocket = Socket("127.0.0.1", server.localPort)
            server.accept().use { it.getOutputStream().write(bytes) }
            connection.running = true
            val watchdog = thread { runCatching { Thread.sleep(5000); connection.running = false } }
            runBlocking { connection.startReceivingVideo() }
            watchdog.interrupt()
            connection.videoSocket!!.close()
        }

        assertEquals(ScreenRecordDeviceInfo("Pixel 7", 1080, 2400), info)
        assertEquals(1080, format!!.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(2400, format!!.getInteger(MediaFormat.KEY_HEIGHT))
        assertEquals(4, format!!.getByteBuffer("csd-0")!!.remaining())
        assertEquals(3, format!!.getByteBuffer("csd-1")!!.remaining())
        assertEquals(1080 to 2400, connection.videoWidth to connection.videoHeight)
        assertEquals(1, samples.size)
        assertEquals(16_666L, samples[0].bufferInfo.presentationTimeUs)
        assertEquals(1, samples[0].bufferInfo.flags)
        assertArrayEquals(byteArrayOf(0x65, 1, 2, 3, 4), samples[0].buffer)
    }

    @Test
    fun audioBlockNamesItsCodecAndSetsOnlyTheCsdItCarries() {
        val formats = ArrayList<MediaFormat>()
        connection.onAudioFormatChanged = { formats.add(it) }
        fun block(codec: Int, csd0: ByteArray) = ByteBuffer.allocate(24 + csd0.size)
            .putInt(codec).putInt(48000).putInt(2).putInt(128000).putInt(csd0.size).putInt(0).put(csd0).array()
        connection.processMediaFormatForAudio(ByteArrayInputStream(block(0x6f707573, byteArrayOf(1, 2))))
        connection.processMediaFormatForAudio(ByteArrayInputStream(block(0x00616163, ByteArray(0))))
        connection.processMediaFormatForAudio(ByteArrayInputStream(block(0x72617720, ByteArray(0))))

        assertEquals(listOf(MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_RAW),
            formats.map { it.getString(MediaFormat.KEY_MIME) })
        assertEquals(48000, formats[0].getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(2, formats[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        assertEquals(128000, formats[0].getInteger(MediaFormat.KEY_BIT_RATE))
        assertEquals(listOf(true, false), formats.take(2).map { it.containsKey("csd-0") })
        assertEquals(false, formats[0].containsKey("csd-1"))
    }

    @Test
    fun controlMessagesGoOutInTheServersByteLayout() {
        val sent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            connection.controlSocket = Socket("127.0.0.1", server.localPort)
            server.accept().use { device ->
                connection.sendControlMessage(NewControlMessage(NewControlMessageType.TYPE_INJECT_KEYCODE, action = 0, keycode = 4, repeat = 1, metaState = 2))
                connection.sendControlMessage(NewControlMessage(NewControlMessageType.TYPE_INJECT_TEXT, text = "hé"))
                connection.sendControlMessage(NewControlMessage(NewControlMessageType.TYPE_INJECT_TOUCH_EVENT, action = 1, pointerId = -1,
                    position = Position(Point(10, 20), Size(488, 1080)), pressure = 0xffff.toShort(), actionButton = 0, buttons = 1))
                connection.sendScreenOff()
                connection.sendRecorderStarted()
                connection.sendKillMessage()
                connection.controlSocket!!.close()
                device.getInputStream().readBytes()
            }
        }
        val expected = ByteBuffer.allocate(54)
            .put(0).put(0).putInt(4).putInt(1).putInt(2)
            .put(1).put("hé".toByteArray())
            .put(2).put(1).putLong(-1).putInt(10).putInt(20).putShort(488).putShort(1080).putShort(-1).putInt(0).putInt(1)
            .put(10).put(0)
            .put(65)
            .put(62)
        assertArrayEquals(expected.array(), sent)
    }
}
