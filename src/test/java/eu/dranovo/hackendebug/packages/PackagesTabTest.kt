package eu.dranovo.hackendebug.packages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.ClipData
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Packages tab through MainActivity with the device stand-in as the other device. */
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
        // the quick `pm list packages` listing ends after the full one: the full one stays
        val pmList = File(device.dir, "system/bin/pm.d/list")
        pmList.renameTo(File(device.dir, "system/bin/pm.d/list.real"))
        pmList.writeText("#!/bin/sh\n[ \"\$*\" = packages ] && sleep 3\n\"\$0.real\" \"\$@\"; s=\$?\n[ \"\$*\" = packages ] && touch \"\$DEVICE_ROOT/data/pm-listed\"\nexit \$s\n")
        pmList.setExecutable(true)
        val list = openPackagesTab()
        val labels = { rows(list).map { it.text(R.id.tv_label) } }
        assertTrue("${labels()}", runUntil { labels() == listOf("Notes", "Settings") })
        assertTrue(runUntil { File(device.dir, "data/pm-listed").exists() })
        runUntil(1_000)
        assertEquals(listOf("Notes", "Settings"), labels())
        assertEquals(listOf("com.example.notes", "com.android.settings"), rows(list).map { it.text(R.id.tv_package_item) })
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), rows(list).map { it.findViewById<View>(R.id.iv_system_package).visibility })
        // the device's 8x8 icons replace the default one
        assertTrue(runUntil(60_000) { rows(list).all { (it.findViewById<ImageView>(R.id.ivIcon).drawable as BitmapDrawable).bitmap.width == 8 } })
    }

    private fun menuItem(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun searchFilterAndShareWorkOnTheShownList() {
        File(device.dir, "system/app/com.android.settings/disabled").writeText("")
        val list = openPackagesTab()
        loadedRow(list, "com.example.notes")
        val names = { rows(list).map { it.text(R.id.tv_package_item) } }
        (menuItem(R.id.action_search).actionView as SearchView).setQuery("SETT", false)
        assertTrue(runUntil { names() == listOf("com.android.settings") })
        (menuItem(R.id.action_search).actionView as SearchView).setQuery("", false)
        fun filter(systemApps: Boolean, radio: Int) {
            main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(R.id.action_filter))
            assertTrue(runUntil { dialog() is PackageFilterDialog })
            dialog()!!.dialog!!.findViewById<CheckBox>(R.id.cbSystemApps).isChecked = systemApps
            dialog()!!.dialog!!.findViewById<RadioButton>(radio).isChecked = true
            dialog()!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
        }
        filter(false, R.id.radioFilterAll)
        assertTrue(runUntil { names() == listOf("com.example.notes") })
        filter(true, R.id.radioShowDisabledPackages)
        assertTrue(runUntil { names() == listOf("com.android.settings") })
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(R.id.action_share))
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("com.android.settings - Settings") && "notes" !in shared)
    }

    @Test
    fun rowButtonsAndMenuItemsRunTheirCommandsOnTheDevice() {
        val row = loadedRow(openPackagesTab(), "com.example.notes")
        val running = File(device.dir, "data/system/running/com.example.notes")
        row.findViewById<View>(R.id.ib_launch).performClick()
        assertTrue("launch", runUntil { running.exists() })
        // the app's process on the device
        val process = ProcessBuilder("bash", "-c", "exec -a com.example.notes sleep 300").directory(device.dir).start()
        try {
            menu(row, R.id.action_force_stop)
            assertTrue("force stop", runUntil { !running.exists() && !process.isAlive })
        } finally {
            process.destroyForcibly()
        }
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
    fun extractPullsTheApkAndItsSplitsIntoTheChosenFolder() {
        File(device.dir, "data/app/com.example.notes/split_config.en.apk").writeText("split of com.example.notes")
        loadedRow(openPackagesTab(), "com.example.notes").findViewById<View>(R.id.but_pull).performClick()
        assertTrue(runUntil { dialog() != null })
        val dest = (dialog()!!.dialog!!.findViewById<Spinner>(R.id.til).selectedItem as File)
        dialog()!!.dialog!!.findViewById<View>(R.id.but_download).performClick()
        val pulled = { dest.walk().filter { it.isFile }.map { it.readText() }.toSet() }
        assertTrue(runUntil { pulled().containsAll(listOf("apk of com.example.notes", "split of com.example.notes")) })
    }

    /** An APK as the device's pm reads it: a zip whose AndroidManifest.xml names the package. */
    private fun apk(name: String, manifest: String) = File(device.dir.parentFile, "i9-${device.port}-$name").apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(manifest.toByteArray()) }
    }

    @Test
    fun splitApksInstallTogetherWithTheInstallerNamedInSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_specify_installer_package), true)
            .putString(app.getString(R.string.pref_key_installer_name), "com.example.store").commit()
        loadedRow(openPackagesTab(), "com.example.notes")
        main.findViewById<View>(R.id.fab_but).performClick()
        assertTrue(runUntil { dialog() is InstallSelectDialog })
        dialog()!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
        val base = apk("base.apk", "<manifest package=\"com.example.split\"/>")
        val config = apk("config.xx.apk", "<manifest package=\"com.example.split\" split=\"config.xx\"/>")
        try {
            val picked = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(base)).apply { addItem(ClipData.Item(Uri.fromFile(config))) } }
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
            val dest = File(device.dir, "data/app/com.example.split")
            assertTrue(runUntil(60_000) { File(dest, "installer").exists() })
            assertTrue(dest.list()!!.sorted().toString(), File(dest, "base.apk").exists() && dest.list()!!.any { it.startsWith("split_") && it.endsWith("config.xx.apk") })
            assertEquals("com.example.store", File(dest, "installer").readText().trim())
        } finally {
            base.delete(); config.delete()
        }
    }

    private fun pickApkFile(apk: File) {
        main.findViewById<View>(R.id.fab_but).performClick()
        assertTrue(runUntil { dialog() is InstallSelectDialog })
        dialog()!!.dialog!!.findViewById<RadioButton>(R.id.radioSelectApkFile).isChecked = true
        dialog()!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
    }

    @Test
    fun installSendsTheChosenApkFileAndTheCustomArgsFromSettings() {
        loadedRow(openPackagesTab(), "com.example.notes")
        val apk = File(device.dir.parentFile, "i9-${device.port}.apk").apply { File("target/resources.ap_").copyTo(this, true) }
        try {
            pickApkFile(apk)
            assertTrue(runUntil { File(device.dir, "data/app/eu.dranovo.hackendebug/base.apk").exists() })
            // custom args replace "-r -t": without -r the installed package is refused
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_enable_custom_install_args), true)
                .putString(app.getString(R.string.pref_key_custom_install_args), "-t").commit()
            pickApkFile(apk)
            assertTrue(runUntil { AndroidSystem.texts(main.window.decorView).any { it.startsWith("Could not install package: Failed to install ${apk.name}") } })
        } finally {
            apk.delete()
        }
    }

    /** Opens this phone's apps, with com.example.phoneapp installed on it, and shows its row. */
    private fun installFromThisPhonesApps(choose: (ApkListActivity, View) -> Unit) {
        val phoneApk = apk("phone.apk", "<manifest package=\"com.example.phoneapp\"/>")
        try {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.phoneapp"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.phoneapp"; sourceDir = phoneApk.path; publicSourceDir = phoneApk.path }
            })
            loadedRow(openPackagesTab(), "com.example.notes")
            main.findViewById<View>(R.id.fab_but).performClick()
            assertTrue(runUntil { dialog() is InstallSelectDialog })
            dialog()!!.dialog!!.findViewById<RadioButton>(R.id.radioSelectFromApps).isChecked = true
            dialog()!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
            val apps = Robolectric.buildActivity(ApkListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val list = apps.findViewById<RecyclerView>(R.id.rvApkList)
            val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "com.example.phoneapp" in texts(it) } }
            assertTrue(runUntil { row() != null })
            choose(apps, row()!!)
            apps.findViewById<View>(R.id.butChooseDest).performClick()
            assertTrue(runUntil(60_000) { File(device.dir, "data/app/com.example.phoneapp/base.apk").exists() })
        } finally {
            phoneApk.delete()
        }
    }

    @Test
    fun installFromThisPhonesAppsSendsTheChosenAppsApk() = installFromThisPhonesApps { _, row -> row.performClick() }

    @Test
    fun selectAllOnTheSearchedPhoneAppsInstallsThem() = installFromThisPhonesApps { apps, _ ->
        (apps.findViewById<Toolbar>(R.id.apkListToolbar).menu.findItem(R.id.action_search).actionView as SearchView)
            .setQuery("phoneapp", true)
        shadowOf(apps).clickMenuItem(R.id.action_select_all)
    }
}
