package eu.dranovo.hackendebug.packages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.RadioButton
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** T2, the Packages tab through MainActivity with the device stand-in as the other device. */
@RunWith(RobolectricTestRunner::class)
class PackagesTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        addPackage("system/app", "com.android.settings", "Settings")
        addPackage("data/app", "com.example.notes", "Notes")
    }

    @After
    fun tearDown() = device.stop()

    private fun addPackage(top: String, name: String, label: String) {
        val dir = File(device.dir, "$top/$name").apply { mkdirs() }
        File(dir, "base.apk").writeText("apk of $name")
        File(dir, "label").writeText(label)
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(dir, "icon.png"))
        File(device.dir, "data/data/$name").mkdirs()
    }

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)
    private fun dialog() = AndroidSystem.dialog(main)
    private fun texts(v: View) = AndroidSystem.texts(v)
    private fun menu(row: View, item: Int) = AndroidSystem.clickPopupItem(row.findViewById(R.id.ib_3dot), item)

    private fun openPackagesTab(): RecyclerView {
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.PAKCAGES)
        return main.findViewById(R.id.rv_package_list)
    }

    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun loadedRow(list: RecyclerView, pkg: String): View {
        check(runUntil { rows(list).any { it.text(R.id.tv_package_item) == pkg && it.text(R.id.tv_label) != "" && it.text(R.id.tv_label) != main.getString(R.string.no_label) } })
        return rows(list).first { it.text(R.id.tv_package_item) == pkg }
    }

    @Test
    fun listsThePackagesWithLabels() {
        val list = openPackagesTab()
        assertTrue("${rows(list).map { it.text(R.id.tv_label) }}", runUntil { rows(list).map { it.text(R.id.tv_label) } == listOf("Notes", "Settings") })
        assertEquals(listOf("com.example.notes", "com.android.settings"), rows(list).map { it.text(R.id.tv_package_item) })
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), rows(list).map { it.findViewById<View>(R.id.iv_system_package).visibility })
    }

    @Test
    fun rowButtonsAndMenuItemsRunTheirCommandsOnTheDevice() {
        val row = loadedRow(openPackagesTab(), "com.example.notes")
        val running = File(device.dir, "data/system/running/com.example.notes")
        row.findViewById<View>(R.id.ib_launch).performClick()
        assertTrue("launch", runUntil { running.exists() })
        menu(row, R.id.action_force_stop)
        assertTrue("force stop", runUntil { !running.exists() })
        val db = File(device.dir, "data/data/com.example.notes/notes.db").apply { writeText("x") }
        menu(row, R.id.action_clear_data)
        assertTrue("clear data", runUntil { !db.exists() })
        val disabled = File(device.dir, "data/app/com.example.notes/disabled")
        menu(row, R.id.action_disable_package)
        assertTrue("disable", runUntil { disabled.exists() })
        menu(row, R.id.action_enable_package)
        assertTrue("enable", runUntil { !disabled.exists() })
        row.findViewById<View>(R.id.tv_package_item).performClick()
        assertTrue("info", runUntil { dialog()?.let { texts(it.dialog!!.window!!.decorView) }?.any { "codePath=/data/app/com.example.notes" in it } == true })
    }

    @Test
    fun uninstallAsksWarnsForSystemAppsAndRemovesThePackage() {
        val list = openPackagesTab()
        loadedRow(list, "com.android.settings").findViewById<View>(R.id.ib_remove).performClick()
        assertTrue(runUntil { dialog()?.let { texts(it.dialog!!.window!!.decorView) }?.any { main.getString(R.string.package_uninstall_system_package) in it } == true })
        dialog()!!.dismiss()
        loadedRow(list, "com.example.notes").findViewById<View>(R.id.ib_remove).performClick()
        assertTrue(runUntil { dialog() != null })
        dialog()!!.dialog!!.findViewById<View>(R.id.butYes).performClick()
        assertTrue(runUntil { !File(device.dir, "data/app/com.example.notes").exists() })
    }

    @Test
    fun extractPullsTheApkIntoTheChosenFolder() {
        loadedRow(openPackagesTab(), "com.example.notes").findViewById<View>(R.id.but_pull).performClick()
        assertTrue(runUntil { dialog() != null })
        val dest = (dialog()!!.dialog!!.findViewById<Spinner>(R.id.til).selectedItem as File)
        dialog()!!.dialog!!.findViewById<View>(R.id.but_download).performClick()
        assertTrue(runUntil { dest.walk().any { it.isFile && it.readText() == "apk of com.example.notes" } })
    }

    @Test
    fun installSendsTheChosenApkFileToTheDevice() {
        loadedRow(openPackagesTab(), "com.example.notes")
        main.findViewById<View>(R.id.fab_but).performClick()
        assertTrue(runUntil { dialog() is InstallSelectDialog })
        dialog()!!.dialog!!.findViewById<RadioButton>(R.id.radioSelectApkFile).isChecked = true
        dialog()!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
        val apk = File(device.dir.parentFile, "i9-${device.port}.apk").apply { File("target/resources.ap_").copyTo(this, true) }
        try {
            val request = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
            assertTrue(runUntil { File(device.dir, "data/app/eu.dranovo.hackendebug/base.apk").exists() })
        } finally {
            apk.delete()
        }
    }
}
