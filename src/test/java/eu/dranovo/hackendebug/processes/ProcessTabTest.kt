package eu.dranovo.hackendebug.processes

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Spinner
import eu.dranovo.hackendebug.adb.AndroidDevice
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.DeviceListingService
import eu.dranovo.hackendebug.connection.ConnectionService
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Processes tab through MainActivity with the device stand-in: its `ps`, `dumpsys`, `lsof`, `su` and `kill`. */
@RunWith(RobolectricTestRunner::class)
class ProcessTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var appProcess: Process

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        File(device.dir, "data/packages").writeText("android system\ncom.example.app user\n")
        // an app process of the device: its working directory lies in the device folder
        appProcess = ProcessBuilder("bash", "-c", "exec -a com.example.app sleep 300").directory(device.dir).start()
    }

    @After
    fun tearDown() {
        appProcess.destroyForcibly().waitFor()
        device.stop()
    }

    /** Idles the main looper and runs the services the app started, as the system would, until [done]. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                when (intent.component?.className) {
                    ConnectionService::class.java.name -> Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1)
                    DeviceListingService::class.java.name -> Robolectric.buildService(DeviceListingService::class.java, intent).create().startCommand(0, 1)
                }
            }
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** MainActivity with the stand-in connected and selected, on the Processes tab. */
    private fun openProcessesTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onConnect("127.0.0.1", "${device.port}")
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        // the user picks the stand-in in the device list (earlier tests' devices may still be listed)
        check(runUntil {
            (0 until spinner.count).firstOrNull { (spinner.getItemAtPosition(it) as AndroidDevice).serial == device.serial }
                ?.let { spinner.setSelection(it) }
            main.getDevice()?.serial == device.serial
        }) { "device not selected" }
        main.pager.currentItem = MainActivity.FragmentIndices.PROCESSES
        return main
    }

    private fun rows(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.rv_process_list) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_process_name).text.toString() }
    }

    @Test
    fun listShowsTheDeviceProcesses() {
        val main = openProcessesTab()
        assertTrue(runUntil { "com.example.app" in rows(main) })
    }
}
