package eu.dranovo.hackendebug.adb

import android.app.Service
import android.content.Intent
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AdbServerForTests.awaitBroadcast
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.connection.ConnectionService
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The core: the server starts, a device is connected at an address, listed, and runs commands. */
@RunWith(RobolectricTestRunner::class)
class AdbCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
    }

    @After
    fun tearDown() = device.stop()

    private fun startService(cls: Class<out Service>, intent: Intent) {
        Robolectric.buildService(cls, intent.setClass(app, cls)).create().startCommand(0, 1)
    }

    private fun connect(port: Int): Intent {
        startService(ConnectionService::class.java, Intent(ConnectionService.ACTION_ADB_CONNECT)
            .putExtra(ConnectionService.KEY_IP_ADDRESS, "127.0.0.1").putExtra(ConnectionService.KEY_PORT, "$port"))
        return awaitBroadcast(ConnectionService.ACTION_ADB_CONNECT_RESULT)
    }

    private val token get() = AdbServerService.getClientToken(app)

    @Test
    fun adbServerServiceStartsTheServer() {
        assertTrue(AdbServerForTests.startActions.containsAll(
            listOf(AdbServerService.ACTION_ADB_STARTING, AdbServerService.ACTION_ADB_STARTED)))
        assertTrue(AdbServerService.isAdbServerRunning())
    }

    @Test
    fun connectsAtTheGivenAddressAndListsTheDevice() {
        File(device.dir, "data/props").appendText("ro.product.model=Probe7\nro.product.name=probe\n")
        assertNull(connect(device.port).getStringExtra(ConnectionService.KEY_ERROR))
        assertEquals(device.serial, awaitBroadcast(AdbServerService.ACTION_ADB_DEVICE_CONNECTED)
            .getStringExtra(AdbServerService.KEY_SERIAL))

        startService(DeviceListingService::class.java, Intent(DeviceListingService.ACTION_GET_DEVICE_LIST))
        val list = awaitBroadcast(DeviceListingService.ACTION_SENT_DEVICE_LIST)
            .getParcelableArrayListExtra<AndroidDevice>(DeviceListingService.KEY_DEVICE_LIST)!!
        val listed = list.single { it.serial == device.serial }
        assertEquals(listOf("device", "Probe7", "probe"), listOf(listed.stateStr, listed.model, listed.product))
    }

    @Test
    fun connectReportsAnErrorWhereNothingListens() {
        val port = ServerSocket(0).use { it.localPort }
        assertNotNull(connect(port).getStringExtra(ConnectionService.KEY_ERROR))
    }

    @Test
    fun shellCommandsReturnOutputAndExitCodeFromTheDevice() {
        connect(device.port)
        val target = AndroidDevice(serial = device.serial)
        val client = AdbClient(token)
        assertEquals("Pixel 7", client.execAdbCommand(target, "shell", "getprop ro.product.model")!!.trim())
        val streamed = StringBuilder()
        val listener = object : AdbClient.AdbResultListener {
            override fun onAdbResult(result: String?) { streamed.append(result) }
        }
        assertEquals(3, client.execAdbCommand(listener, target, "shell", "getprop ro.serialno; exit 3"))
        assertEquals("STANDIN0001", streamed.trim())
        client.destroyAdbClient()

        val output = StringBuilder()
        val code = runBlocking {
            AdbClient2(token).exec(target, "shell", "getprop ro.product.model; exit 5").read { output.append(it) }
        }
        assertEquals(listOf("Pixel 7", 5), listOf(output.trim(), code))
    }

    @Test
    fun syncListReplyBecomesTheDirectoryListing() {
        File(device.dir, "sdcard/data").mkdirs()
        File(device.dir, "sdcard/b.txt").writeBytes(ByteArray(1234))
        connect(device.port)
        val files = runBlocking { AdbClient2(token).listFiles(AndroidDevice(serial = device.serial), "/sdcard/") }
            .filter { it.name in setOf("data", "b.txt") }
        assertEquals(listOf("data", "b.txt"), files.map { it.name })
        assertEquals(listOf(true, false), files.map { it.isDirectory })
        assertEquals("1234", files[1].size)
        assertEquals(listOf("/sdcard/data", "/sdcard/b.txt"), files.map { it.fullPath })
    }
}
