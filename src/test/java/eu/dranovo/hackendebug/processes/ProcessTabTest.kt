package eu.dranovo.hackendebug.processes

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Processes tab through MainActivity with the device stand-in: its `ps`, `dumpsys`, `lsof`, `su` and `kill`. */
@RunWith(RobolectricTestRunner::class)
class ProcessTabTest {
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity
    private val processes = mutableListOf<Process>()

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        File(device.dir, "data/app/com.example.app").apply { mkdirs() }.resolve("base.apk").writeText("apk")
    }

    @After
    fun tearDown() {
        processes.forEach { it.destroyForcibly().waitFor() }
        device.stop()
    }

    /** An app process of the device: its working directory lies in the device folder. */
    private fun appProcess() = ProcessBuilder("bash", "-c", "exec -a com.example.app sleep 300").directory(device.dir).start().also { processes += it }

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = AndroidSystem.runUntil(timeoutMs, done)
    private fun screen() = AndroidSystem.texts(main.window.decorView) + (ShadowDialog.getLatestDialog()?.window?.decorView?.let { AndroidSystem.texts(it) } ?: emptyList())
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun open(): RecyclerView {
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.PROCESSES)
        return main.findViewById(R.id.rv_process_list)
    }

    /** The row of [pid], scrolled into view. */
    private fun row(list: RecyclerView, pid: Long): View {
        val index = { (list.adapter as ProcessAdapter).currentList.indexOfFirst { it.pid.toLong() == pid } }
        check(runUntil { index() >= 0 }) { "no row for $pid: " + (list.adapter as ProcessAdapter).currentList.map { "${it.pid} ${it.name}" } + screen() }
        list.scrollToPosition(index())
        check(runUntil { list.findViewHolderForAdapterPosition(index())?.itemView?.text(R.id.tv_pid)?.contains("$pid") == true })
        return list.findViewHolderForAdapterPosition(index())!!.itemView
    }

    /** The row's popup menu item (ProcessAdapter's ids: 1 force stop, 2 TERM, 3 KILL), then the confirmation's positive button. */
    private fun menuAndConfirm(row: View, item: Int) {
        AndroidSystem.clickPopupItem(row.findViewById(R.id.but_process_more), item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun chooseCommandMode(mode: ProcessCommandMode) {
        val menu = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_process_command_mode))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, mode.ordinal, 0) }
    }

    @Test
    fun listShowsTheDeviceProcessesUnderTheirAppLabels() {
        File(device.dir, "data/app/com.example.app/label").writeText("Example App")
        val pid = appProcess().pid()
        val list = open()
        assertTrue(runUntil { row(list, pid).text(R.id.tv_process_name) == "Example App" })
    }

    @Test
    fun appProcessesShowTheirLabelsWhileThePackagesTabKeepsItsList() {
        File(device.dir, "data/app/com.example.app/label").writeText("Example App")
        val pid = appProcess().pid()
        // both tabs read the labels from the device's util server
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.PAKCAGES)
        val packages = main.findViewById<RecyclerView>(R.id.rv_package_list)
        val labels = { (0 until packages.childCount).map { packages.getChildAt(it).text(R.id.tv_label) } }
        assertTrue(labels().toString(), runUntil { "Example App" in labels() })
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(MainActivity.FragmentIndices.PROCESSES)!!.select()
        val list = main.findViewById<RecyclerView>(R.id.rv_process_list)
        assertTrue(runUntil { row(list, pid).text(R.id.tv_process_name) == "Example App" })
        tabs.getTabAt(MainActivity.FragmentIndices.PAKCAGES)!!.select()
        AndroidSystem.runUntil(1_000)
        assertTrue(labels().toString(), "Example App" in labels())
    }

    @Test
    fun detailsShowMemoryThreadsAndOpenFilesWithTheirRawOutput() {
        val pid = appProcess().pid()
        row(open(), pid).findViewById<View>(R.id.but_process_details).performClick()
        val view = { AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView }
        val sections = listOf(R.id.tv_memory_content, R.id.tv_threads_content, R.id.tv_files_content, R.id.tv_sockets_content)
        assertTrue(runUntil { AndroidSystem.dialog(main) is ProcessDetailDialogFragment && sections.none { view().text(it) == main.getString(R.string.loading_elipsis) } })
        assertTrue(view().text(R.id.tv_memory_content), view().text(R.id.tv_memory_content).startsWith("Process: com.example.app (pid $pid)\nTotal PSS: "))
        assertTrue(view().text(R.id.tv_threads_content), view().text(R.id.tv_threads_content).startsWith("Threads: 1\nStates: S 1"))
        assertTrue(view().text(R.id.tv_files_content), view().text(R.id.tv_files_content).startsWith("Open descriptors: "))
        view().findViewById<View>(R.id.but_memory_raw).performClick()
        assertTrue(view().text(R.id.tv_memory_content).contains("** MEMINFO in pid $pid [com.example.app] **"))
    }

    @Test
    fun rowMenuForceStopsAndSignalsInEachCommandModeAfterItsChecks() {
        val running = File(device.dir, "data/system/running/com.example.app").apply { parentFile.mkdirs(); writeText("") }
        val first = appProcess()
        val list = open()
        menuAndConfirm(row(list, first.pid()), 1)
        assertTrue("force stop", runUntil { !running.exists() && !first.isAlive })
        // su that the user refused: the `id` check stops the signal
        val next = appProcess()
        File(device.dir, "data/su_policy").writeText("deny")
        chooseCommandMode(ProcessCommandMode.SU)
        menuAndConfirm(row(list, next.pid()), 2)
        assertTrue(runUntil { screen().any { it.startsWith("su did not provide root access") } })
        assertFalse(next.waitFor(1, TimeUnit.SECONDS))
        File(device.dir, "data/su_policy").delete()
        menuAndConfirm(row(list, next.pid()), 2)
        assertTrue("TERM through su", runUntil { !next.isAlive })
        // a process gone since the list was read (refresh paused) is not signalled
        chooseCommandMode(ProcessCommandMode.SUDO)
        val second = appProcess()
        val secondRow = row(list, second.pid())
        main.findViewById<View>(R.id.but_process_pause).performClick()
        second.destroyForcibly().waitFor()
        menuAndConfirm(secondRow, 3)
        assertTrue(runUntil { screen().any { it == "Process ${second.pid()} has exited or its PID was reused" } })
    }

    private fun pickInDialog(index: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, index, 0) }

    @Test
    fun filterSortSearchShareAndCopyWorkOnTheList() {
        val (a, b) = appProcess().pid() to appProcess().pid()
        val list = open()
        row(list, b)
        val pids = { (0 until list.childCount).map { list.getChildAt(it).text(R.id.tv_pid) } }
        main.findViewById<View>(R.id.but_process_filter).performClick()
        pickInDialog(ProcessFilter.APPLICATIONS.ordinal)
        main.findViewById<View>(R.id.but_process_sort).performClick()
        pickInDialog(ProcessSort.PID.ordinal)
        main.findViewById<View>(R.id.but_process_sort).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(pids().toString(), runUntil { pids().size == 2 && pids()[0].contains("$b") && pids()[1].contains("$a") })
        (main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("$a", false)
        assertTrue(runUntil { pids().size == 1 && pids()[0].contains("$a") })
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_share))
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("USER\tPID\tPPID\tVSZ\tRSS\tSTAT\tNAME\n") && "\t$a\t" in shared && "\t$b\t" !in shared)
        AndroidSystem.clickPopupItem(row(list, a).findViewById(R.id.but_process_more), 4)
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("NAME\tcom.example.app\nPACKAGE\tcom.example.app\n") && "PID\t$a\n" in clip)
    }
}
