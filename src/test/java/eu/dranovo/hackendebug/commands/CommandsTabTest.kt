package eu.dranovo.hackendebug.commands

import android.app.Service
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** T0/T0b: the Commands tab and the interactive shell, run through MainActivity on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommandsTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity
    private val services = HashMap<Class<*>, Service>()
    private val intentServices = mutableListOf<ServiceController<out Service>>()

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onConnect("127.0.0.1", "${device.port}")
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        // the adb server still lists earlier tests' devices: select this one as a user does
        val index = { (0 until spinner.count).firstOrNull { (spinner.getItemAtPosition(it) as AndroidDevice).serial == device.serial } }
        assertTrue(runUntil(30_000) { index() != null })
        spinner.setSelection(index()!!)
        runUntil(500) { false }
    }

    @After
    fun tearDown() = device.stop()

    /**
     * Runs the app as the system would: the main looper, and the services it started. A
     * CommandProcessingService (an IntentService) is created for each start and destroyed once it
     * stopped itself, as the system does; the other services are created once and never destroyed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                if (cls == CommandProcessingService::class.java) {
                    intentServices += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                } else {
                    services.getOrPut(cls) { Robolectric.buildService(cls, intent).create().get() }.onStartCommand(intent, 0, 1)
                }
            }
            intentServices.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    private val commands get() = main.pagerAdapter!!.getItem(MainActivity.FragmentIndices.COMMANDS) as CommandsFragment

    private fun row(id: String): View {
        val rv = commands.listRv!!
        val pos = commands.listItems.indexOfFirst { (it as? Command)?.id == id }
        rv.scrollToPosition(pos)
        runUntil(300) { false }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Taps the row's play button and waits until the command has finished; returns what the row's result shows. */
    private fun run(id: String): String {
        row(id).findViewById<View>(R.id.but_exec).performClick()
        val cmd = commands.unfilteredListItems.first { it.id == id }
        runUntil(3_000) { cmd.isExecuting } // a quick command may have started and finished already
        assertTrue(runUntil { !cmd.isExecuting })
        return commands.resultTv!!.text.toString()
    }

    @Test
    fun builtinShowsTheForegroundActivityTheDeviceReports() {
        File(device.dir, "data/activities/focus").writeText("com.example/.MainActivity\n")
        assertEquals("com.example/.MainActivity", run(main.getString(R.string.show_current_foreground_activity)))
    }

    @Test
    fun builtinsChangeTheDevice() {
        run(main.getString(R.string.rotate_screen))
        assertTrue(File(device.dir, "data/settings/system").readLines().containsAll(listOf("accelerometer_rotation=0", "user_rotation=1")))
        run(main.getString(R.string.pull_down_status_bar))
        assertEquals("expanded", File(device.dir, "data/statusbar").readText().trim())
        run(main.getString(R.string.reboot_bootloader))
        assertEquals("adb bootloader", File(device.dir, "data/reboot.log").readText().trim())
    }

    @Test
    fun customCommandIsAddedFromTheMenuAndRunsItsShellLines() {
        shadowOf(main).clickMenuItem(R.id.action_add)
        runUntil(1_000) { false }
        val dialog = main.supportFragmentManager.findFragmentByTag(CustomCommandDialog::class.java.name) as DialogFragment
        val view = dialog.dialog!!.window!!.decorView
        view.findViewById<TextView>(R.id.tvCommandId).text = "mine"
        view.findViewById<TextView>(R.id.tvShellLines).text = "echo one > /sdcard/custom.txt\ncat /sdcard/custom.txt"
        view.findViewById<View>(R.id.butSave).performClick()
        runUntil(1_000) { false }
        assertEquals("one", run("mine").trim())
        assertEquals("one\n", File(device.dir, "sdcard/custom.txt").readText())
    }

    private fun openShell(): ShellActivity {
        main.findViewById<View>(R.id.fab_but).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ShellActivity::class.java, intent).setup().get()
    }

    private fun enter(shell: ShellActivity, line: String, expected: String): String {
        shell.findViewById<EditText>(R.id.etShellCmd).setText(line)
        shell.findViewById<View>(R.id.butPostCommand).performClick()
        val out = shell.findViewById<TextView>(R.id.tvShellResult)
        assertTrue(out.text.toString(), runUntil { out.text.contains(expected) })
        return out.text.toString()
    }

    @Test
    fun interactiveShellSendsLinesToTheDeviceShellAndShowsItsOutput() {
        val shell = openShell()
        assertTrue(runUntil { shell.findViewById<TextView>(R.id.tvShellResult).text.contains("Starting shell") })
        enter(shell, "echo v=$((6*7))", "v=42")
        enter(shell, "echo $((6+1))x", "7x")
    }

    @Test
    fun rawAdbModeRunsAdbCommandLines() {
        val shell = openShell()
        runUntil(1_000) { false }
        val switch = shell.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_raw_adb_shell).actionView as Switch
        switch.isChecked = true
        runUntil(500) { false }
        enter(shell, "adb shell getprop ro.product.model", "Pixel 7")
    }
}
