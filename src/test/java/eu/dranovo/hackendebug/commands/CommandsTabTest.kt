package eu.dranovo.hackendebug.commands

import android.app.Activity
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.prefs.PrefsActivity
import eu.dranovo.hackendebug.utils.AutocompleteAdapter
import eu.dranovo.hackendebug.utils.SearchDialog
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The Commands tab and the interactive shell, run through MainActivity on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommandsTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var mainCtl: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private val intentServices = mutableListOf<ServiceController<out Service>>()

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        AndroidSystem.forgetFileProviderRoots()
        mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = mainCtl.get()
        main.onConnect("127.0.0.1", "${device.port}")
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        // select this one as a user does
        val index = { (0 until spinner.count).firstOrNull { (spinner.getItemAtPosition(it) as AndroidDevice).serial == device.serial } }
        assertTrue(runUntil(30_000) { index() != null })
        spinner.setSelection(index()!!)
        assertTrue(runUntil { main.getDevice()?.serial == device.serial })
        runUntil(500)
    }

    /** Ends the queue and shell services as the end of the app's process would, so no later test's broadcasts reach them. */
    @After
    fun tearDown() {
        listOf(CommandQueueService::class.java, ShellService::class.java).forEach { services[it]?.destroy() }
        device.stop()
    }

    /**
     * Runs the app as the system would: the main looper, and the services it started. A
     * CommandProcessingService (an IntentService) is created for each start and destroyed once it
     * stopped itself, as the system does; the other services are created once.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                if (cls == CommandProcessingService::class.java) {
                    intentServices += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                } else {
                    services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.get().onStartCommand(intent, 0, 1)
                }
            }
            intentServices.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    private val commands get() = main.pagerAdapter!!.getItem(MainActivity.FragmentIndices.COMMANDS) as CommandsFragment
    private val menu get() = main.findViewById<Toolbar>(R.id.toolbar).menu
    private val result get() = commands.resultTv!!.text.toString()
    private fun ids() = commands.listItems.map { (it as Command).id }
    private fun dialogView() = AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView

    private fun row(id: String): View {
        val rv = commands.listRv!!
        val pos = commands.listItems.indexOfFirst { (it as? Command)?.id == id }
        rv.scrollToPosition(pos)
        runUntil(300)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Taps the row's play button and runs the app until [done]. */
    private fun run(id: String, done: () -> Boolean) {
        row(id).findViewById<View>(R.id.but_exec).performClick()
        assertTrue("$id: $result", runUntil(done = done))
    }

    private fun saveInDialog(name: String?, lines: String) {
        name?.let { dialogView().findViewById<TextView>(R.id.tvCommandId).text = it }
        dialogView().findViewById<TextView>(R.id.tvShellLines).text = lines
        dialogView().findViewById<View>(R.id.butSave).performClick()
        runUntil(1_000)
    }

    @Test
    fun builtinShowsTheForegroundActivityTheDeviceReports() {
        File(device.dir, "data/activities/focus").writeText("com.example/.MainActivity\n")
        run(main.getString(R.string.show_current_foreground_activity)) { result == "com.example/.MainActivity" }
    }

    @Test
    fun builtinsChangeTheDevice() {
        val system = File(device.dir, "data/settings/system")
        run(main.getString(R.string.rotate_screen)) { system.readLines().containsAll(listOf("accelerometer_rotation=0", "user_rotation=1")) }
        val statusbar = File(device.dir, "data/statusbar")
        run(main.getString(R.string.pull_down_status_bar)) { statusbar.exists() && statusbar.readText().trim() == "expanded" }
        val reboots = File(device.dir, "data/reboot.log")
        run(main.getString(R.string.reboot_bootloader)) { reboots.exists() && reboots.readText().trim() == "adb bootloader" }
    }

    @Test
    fun customCommandIsAddedModifiedAndRunsItsShellLines() {
        menu.performIdentifierAction(R.id.action_add, 0)
        runUntil(1_000)
        saveInDialog("mine", "echo one > /sdcard/custom.txt\ncat /sdcard/custom.txt")
        run("mine") { result.trim() == "one" }
        assertEquals("one\n", File(device.dir, "sdcard/custom.txt").readText())

        AndroidSystem.clickPopupItem(row("mine").findViewById(R.id.ib3dot), R.id.action_modify_command)
        assertFalse(dialogView().findViewById<TextView>(R.id.tvCommandId).isEnabled)
        assertEquals("echo one > /sdcard/custom.txt\ncat /sdcard/custom.txt", dialogView().findViewById<TextView>(R.id.tvShellLines).text.toString())
        saveInDialog(null, "echo two")
        run("mine") { result.trim() == "two" }
        assertEquals(1, ids().count { it == "mine" })
    }

    @Test
    fun executableCommandIsPushedWithItsLibrariesRunsAndIsRemovedWithItsFiles() {
        val picked = File(device.dir.parentFile, "probe-${device.port}.sh")
        picked.writeText("#!/bin/sh\necho \"lib=\$LD_LIBRARY_PATH\"\n")
        try {
            menu.performIdentifierAction(R.id.action_add, 0)
            runUntil(1_000)
            dialogView().findViewById<TextView>(R.id.tvCommandId).text = "probe"
            dialogView().findViewById<RadioButton>(R.id.rbInputFile).isChecked = true
            dialogView().findViewById<View>(R.id.butSelectFile).performClick()
            val pick = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            dialogView().findViewById<View>(R.id.butSave).performClick()
            assertTrue(runUntil { "probe" in ids() })
        } finally {
            picked.delete()
        }
        // the dialog offers no library field: the saved command names its .so files as stored data does
        val saved = loadSavedCommands(app).first { it.id == "probe" }
        val cached = File(saved.executableFilePath!!)
        assertTrue(cached.path.startsWith(app.cacheDir.path) && cached.exists())
        val lib = File(cached.parentFile, "libprobe.so").apply { writeText("elf") }
        saveCommand(app, saved.copy(soDependencies = arrayOf(lib.path)))
        mainCtl.pause().resume()
        runUntil(500)

        run("probe") { result.trim() == "lib=/data/local/tmp" }
        assertEquals("elf", File(device.dir, "data/local/tmp/libprobe.so").readText())
        assertTrue(File(device.dir, "data/local/tmp/${cached.name}").canExecute())

        AndroidSystem.clickPopupItem(row("probe").findViewById(R.id.ib3dot), R.id.action_remove_command)
        dialogView().findViewById<View>(R.id.but_yes).performClick()
        assertTrue(runUntil { "probe" !in ids() && !cached.parentFile.exists() })
        assertTrue(loadSavedCommands(app).none { it.id == "probe" })
    }

    @Test
    fun hiddenBuiltinComesBackFromSettings() {
        val name = main.getString(R.string.rotate_screen)
        AndroidSystem.clickPopupItem(row(name).findViewById(R.id.ib3dot), R.id.action_hide_command)
        assertTrue(runUntil { name !in ids() })

        menu.performIdentifierAction(R.id.action_settings, 0)
        mainCtl.pause()
        val prefs = Robolectric.buildActivity(PrefsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        runUntil(500)
        val fragment = prefs.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().first()
        val box = fragment.findPreference<androidx.preference.PreferenceCategory>(main.getString(R.string.category_commands_settings_key))!!
            .let { c -> (0 until c.preferenceCount).map { c.getPreference(it) } }.first { it.title == name } as CheckBoxPreference
        box.performClick()
        runUntil(500)
        prefs.pause().stop().destroy()
        mainCtl.resume()
        assertTrue(runUntil { name in ids() })
    }

    @Test
    fun pinSearchShareExpandAndStop() {
        menu.performIdentifierAction(R.id.action_add, 0)
        runUntil(1_000)
        saveInDialog("zz long", "seq 1 1500")
        val name = main.getString(R.string.rotate_screen)
        row(name).findViewById<View>(R.id.ib_pin).performClick()
        runUntil(300)
        assertEquals(name, ids().first())
        row("zz long").findViewById<View>(R.id.ib_pin).performClick()
        runUntil(300)
        assertEquals(listOf("zz long", name), ids().take(2))

        (menu.findItem(R.id.action_search).actionView as SearchView).setQuery("LONG", true)
        runUntil(300)
        assertEquals(listOf("zz long"), ids())

        run("zz long") { result.startsWith("1\n2\n") && result.endsWith("1500\n") }
        commands.butExpandResult!!.performClick()
        assertTrue(runUntil { AndroidSystem.dialog(main) is SearchDialog })
        assertTrue(AndroidSystem.texts(dialogView()).containsAll(listOf("1", "2", "3")))
        AndroidSystem.dialog(main)!!.dismiss()

        menu.performIdentifierAction(R.id.action_share, 0)
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM))
        assertTrue(File(app.cacheDir, "command_result.txt").readText().startsWith(result + "\n\n"))

        menu.performIdentifierAction(R.id.action_add, 0)
        runUntil(1_000)
        saveInDialog("zz slow", "sleep 30")
        (menu.findItem(R.id.action_search).actionView as SearchView).setQuery("", true)
        runUntil(300)
        row("zz slow").findViewById<View>(R.id.but_exec).performClick()
        assertTrue(runUntil { row("zz slow").findViewById<View>(R.id.but_stop).visibility == View.VISIBLE })
        row("zz slow").findViewById<View>(R.id.but_stop).performClick()
        assertTrue(runUntil { row("zz slow").findViewById<View>(R.id.but_exec).visibility == View.VISIBLE })
        assertEquals(CommandProcessingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    private fun openShell(): ShellActivity {
        main.findViewById<View>(R.id.fab_but).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val shell = Robolectric.buildActivity(ShellActivity::class.java, intent).setup().get()
        // lines typed before the device's shell has answered are dropped: wait for its prompt
        assertTrue(runUntil { shell.findViewById<TextView>(R.id.tvShellResult).text.contains(Regex("Starting shell[\\s\\S]*panther:/ \\$ ")) })
        return shell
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
        enter(shell, "echo v=$((6*7))", "v=42")
        enter(shell, "echo $((6+1))x", "7x")
    }

    @Test
    fun shellHistoryCopyShareAndHelp() {
        val shell = openShell()
        enter(shell, "echo a$((1+1))", "a2")
        enter(shell, "echo b$((1+2))", "b3")
        val input = shell.findViewById<AutoCompleteTextView>(R.id.etShellCmd)
        shell.findViewById<View>(R.id.arrowUp).performClick()
        assertEquals("echo b$((1+2))", input.text.toString())
        shell.findViewById<View>(R.id.arrowUp).performClick()
        assertEquals("echo a$((1+1))", input.text.toString())
        assertTrue((input.adapter as AutocompleteAdapter).objects.containsAll(listOf("echo a$((1+1))", "echo b$((1+2))")))

        runUntil(500)
        val out = shell.findViewById<TextView>(R.id.tvShellResult).text.toString()
        shell.findViewById<View>(R.id.butCopyToClipboard).performClick()
        assertEquals(out, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        val menu = shell.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_share, 0)
        val sent = shadowOf(shell).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(out))

        menu.performIdentifierAction(R.id.action_help, 0)
        runUntil(500)
        val help = shell.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().last()
        val firstLine = shell.getString(R.string.help_interactive_shell).split("\n").first()
        assertTrue(AndroidSystem.texts(help.dialog!!.window!!.decorView).contains(firstLine))
    }

    @Test
    fun rawAdbModeRunsAdbCommandLines() {
        val shell = openShell()
        val switch = shell.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_raw_adb_shell).actionView as Switch
        switch.isChecked = true
        runUntil(500)
        enter(shell, "adb shell getprop ro.product.model", "Pixel 7")
    }
}
