package eu.dranovo.hackendebug.packages

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.widget.RadioButton
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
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

/** T2, the Packages tab through MainActivity with the device stand-in as the other device. */
@RunWith(RobolectricTestRunner::class)
class PackagesTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private val services = HashMap<String, Service>()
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

    /** Runs the app (main looper, the services it started) until [done] or the timeout. */
    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create().get() }
                    .onStartCommand(intent, 0, 1)
            }
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    private fun openPackagesTab(): RecyclerView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onConnect("127.0.0.1", "${device.port}")
        // the app's adb server still lists earlier tests' devices: pick this one in the device list
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        val mine = { (0 until spinner.count).indexOfFirst { (spinner.getItemAtPosition(it) as? AndroidDevice)?.serial == device.serial } }
        check(runUntil(60_000) { mine() >= 0 }) { "device not listed" }
        spinner.setSelection(mine())
        check(runUntil { main.getDevice()?.serial == device.serial })
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(MainActivity.FragmentIndices.PAKCAGES)!!.select()
        return main.findViewById(R.id.rv_package_list)
    }

    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun loadedRow(list: RecyclerView, pkg: String): View {
        check(runUntil { rows(list).any { it.text(R.id.tv_package_item) == pkg && it.text(R.id.tv_label) != "" && it.text(R.id.tv_label) != main.getString(R.string.no_label) } })
        return rows(list).first { it.text(R.id.tv_package_item) == pkg }
    }

    private fun menu(row: View, item: Int) {
        row.findViewById<View>(R.id.ib_3dot).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val menuList = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        menuList.performItemClick(null, (0 until menuList.adapter.count).first { (menuList.adapter.getItem(it) as MenuItem).itemId == item }, 0)
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialog(): DialogFragment? = main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        .filterIsInstance<DialogFragment>().lastOrNull { it.isAdded && it.dialog?.isShowing == true }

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
