package eu.dranovo.hackendebug.processes

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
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

    private fun row(main: MainActivity, name: String): View {
        check(runUntil { name in rows(main) }) { "$name not listed: ${rows(main)}" }
        val list = main.findViewById<RecyclerView>(R.id.rv_process_list)
        return list.getChildAt(rows(main).indexOf(name))
    }

    /** The row's menu item (force stop, TERM, KILL) as a user picks it, then the confirmation's positive button. */
    private fun pick(main: MainActivity, name: String, title: Int) {
        // the row's androidx PopupMenu has no Robolectric shadow: its item runs the adapter's onSignal
        val list = main.findViewById<RecyclerView>(R.id.rv_process_list)
        val process = (list.adapter as ProcessAdapter).currentList[list.getChildAdapterPosition(row(main, name))]
        @Suppress("UNCHECKED_CAST")
        val onSignal = ProcessAdapter::class.java.getDeclaredField("onSignal").apply { isAccessible = true }.get(list.adapter) as (ProcessData, String) -> Unit
        onSignal(process, if (title == R.string.process_send_kill) "KILL" else "TERM")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun shows(main: MainActivity, text: String) = runUntil { texts(main.window.decorView).any { text in it } }

    @Test
    fun listShowsTheDeviceProcesses() {
        val main = openProcessesTab()
        assertTrue(runUntil { "com.example.app" in rows(main) })
    }

    @Test
    fun detailsShowMemoryThreadsAndFilesOfTheProcess() {
        val main = openProcessesTab()
        row(main, "com.example.app").findViewById<View>(R.id.but_process_details).performClick()
        val dialog = { (main.pagerAdapter!!.getItem(MainActivity.FragmentIndices.PROCESSES).childFragmentManager.findFragmentByTag("ProcessDetailDialog") as ProcessDetailDialogFragment).dialog!!.window!!.decorView }
        val pid = appProcess.pid()
        assertTrue(runUntil { texts(dialog()).any { "Process: com.example.app (pid $pid)" in it } })
        assertTrue(runUntil { texts(dialog()).any { "sleep" in it || "TID" in it } })
        assertTrue(runUntil { texts(dialog()).any { "/dev/null" in it || "Pipes" in it } })
    }

    @Test
    fun killSignalsTheProcessInSuMode() {
        val main = openProcessesTab()
        app.getSharedPreferences("process_preferences", 0).edit().putString("command_mode", "SU").commit()
        pick(main, "com.example.app", R.string.process_send_kill)
        assertTrue(runUntil { !appProcess.isAlive })
        assertTrue(shows(main, "KILL sent to com.example.app"))
    }

    @Test
    fun aModeWithoutRootAndAVanishedPidSignalNothing() {
        val main = openProcessesTab()
        File(device.dir, "data/su_policy").writeText("deny\n")
        app.getSharedPreferences("process_preferences", 0).edit().putString("command_mode", "SU").commit()
        pick(main, "com.example.app", R.string.process_send_term)
        assertTrue(shows(main, "su did not provide root access"))
        assertTrue(appProcess.isAlive)

        row(main, "com.example.app")
        appProcess.destroyForcibly().waitFor()
        pick(main, "com.example.app", R.string.process_send_kill)
        assertTrue(shows(main, "Process ${appProcess.pid()} has exited or its PID was reused"))
    }
}
