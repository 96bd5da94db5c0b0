package eu.dranovo.hackendebug.backup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.GenericDisclaimerDialog
import eu.dranovo.hackendebug.utils.PasswordDialog
import java.io.File
import java.util.zip.InflaterInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Backup tab as a user runs it from MainActivity, against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackupTabTest {
    private lateinit var device: DeviceStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    @Before
    fun openBackupTabWithTheDeviceConnected() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        File(device.dir, "data/data/com.example.notes/files").mkdirs()
        File(device.dir, "data/data/com.example.notes/files/note.txt").writeText("buy milk")
        File(device.dir, "data/data/org.other").mkdirs()
        for (pkg in listOf("com.example.notes", "org.other"))
            File(device.dir, "data/app/$pkg").apply { mkdirs() }.resolve("base.apk").writeText("apk of $pkg")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.onConnect("127.0.0.1", "${device.port}")
        AndroidSystem.pickDevice(main, device.serial)
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(MainActivity.FragmentIndices.BACKUP)!!.select()
        runUntil(1_000)
    }

    @After
    fun tearDown() = device.stop()

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)

    private inline fun <reified T : DialogFragment> dialog(): T =
        main.supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun agreeToDisclaimer() {
        dialog<GenericDisclaimerDialog>().requireDialog().findViewById<View>(R.id.butAgree).performClick()
        runUntil(500)
    }

    private fun backupList(): RecyclerView = main.findViewById(R.id.rv_backup_list)

    private fun row(name: String): View? = backupList().let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name).text == name }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Puts a backup the test built (BackupArchiveTest's) into the tab's folder; the list shows it. */
    private fun listedArchive(name: String, password: String?): File {
        val dir = File(BackupService.getBackupDirPath(main)).apply { mkdirs() }
        val ab = File(dir, name)
        assertTrue(BackupArchiveTest.writeArchive(name, password != null, password).renameTo(ab))
        controller.pause().resume() // the user comes back to the app: the tab reloads its list
        assertTrue(runUntil { row(name) != null })
        return ab
    }

    @Test
    fun createBacksUpTheChosenPackageAndListsTheBackup() {
        main.findViewById<View>(R.id.fab_but).performClick()
        runUntil(500)
        agreeToDisclaimer()
        assertTrue(runUntil { main.supportFragmentManager.fragments.any { it is BackupDialog } })
        val view = dialog<BackupDialog>().requireDialog().window!!.decorView
        view.findViewById<EditText>(R.id.et_name).setText("notes.ab")
        val packages = view.findViewById<RecyclerView>(R.id.rv_package_list)
        packages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        packages.layout(0, 0, 480, 800) // a dialog's window gets no layout pass here
        assertEquals(2, packages.childCount)
        (0 until 2).map { packages.getChildAt(it).findViewById<CheckBox>(R.id.check_package) }.single { it.text == "com.example.notes" }.isChecked = true
        view.findViewById<View>(R.id.but_backup).performClick()

        assertTrue(runUntil { row("notes.ab") != null })
        val ab = File(BackupService.getBackupDirPath(main), "notes.ab")
        assertEquals("none", BackupArchive.getHeader(ab)[BackupArchive.KEY_ENCRYPTION])
        val tar = File(main.cacheDir, "notes.tar").apply { BackupArchive.copyWithTrimmedHeader(ab, this) }
        TarArchiveInputStream(InflaterInputStream(tar.inputStream())).use { t ->
            val entries = generateSequence { t.nextTarEntry }.associate { it.name to String(t.readAllBytes()) }
            assertEquals("buy milk", entries["apps/com.example.notes/f/note.txt"])
            assertTrue(entries.keys.none { it.startsWith("apps/org.other/") })
        }
    }

    @Test
    fun openShowsTheEntriesOfAPlainArchive() {
        listedArchive("plain.ab", null).let { row(it.name)!!.performClick() }
        assertTrue(runUntil { shadowOf(main).peekNextStartedActivity() != null })
        val activity = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(runUntil { texts(activity.findViewById(R.id.rv_list)).contains("apps/com.example/f/hello.txt") })
    }

    @Test
    fun openAsksForThePasswordOfAnEncryptedArchiveAndRefusesAWrongOne() {
        listedArchive("secret.ab", "right")
        for (password in listOf("wrong", "right")) {
            row("secret.ab")!!.performClick()
            runUntil(500)
            val dialog = dialog<PasswordDialog>().requireDialog()
            dialog.findViewById<EditText>(R.id.et_password).setText(password)
            dialog.findViewById<View>(R.id.but_ok).performClick()
            runUntil(1_000)
            if (password == "wrong") {
                assertTrue(texts(main.window.decorView).contains(main.getString(R.string.err_password_incorrect)))
                assertNull(shadowOf(main).peekNextStartedActivity())
            }
        }
        assertTrue(runUntil { shadowOf(main).peekNextStartedActivity() != null })
        val activity = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(runUntil { texts(activity.findViewById(R.id.rv_list)).contains("apps/com.example/f/hello.txt") })
    }

    @Test
    fun restoreUnpacksTheBackupOntoTheDeviceAndReportsTheResult() {
        row(listedArchive("plain.ab", null).name)!!.findViewById<View>(R.id.ib_launch).performClick()
        runUntil(500)
        agreeToDisclaimer()
        val restored = File(device.dir, "data/data/com.example/files/hello.txt")
        // what adb's restore reported, shown in the tab's snackbar
        val reported = { AndroidSystem.snackbars(main).any { it.endsWith("Now unlock your device and confirm the restore operation.\n") } }
        assertTrue(runUntil { restored.isFile && reported() })
        assertEquals(BackupArchiveTest.CONTENT, restored.readText())
    }

    @Test
    fun importListsAPickedBackup_removeForgetsAnImportedOneAndDeletesAnOwnOne() {
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picked = BackupArchiveTest.writeArchive("picked.ab", false, null)
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_import, 0)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val own = listedArchive("own.ab", null) // the user comes back from the picker: both are listed
        assertTrue(row("picked.ab") != null)
        for (name in listOf("picked.ab", "own.ab")) {
            row(name)!!.findViewById<View>(R.id.ib_remove).performClick()
            runUntil(500)
            main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireDialog().findViewById<View>(R.id.but_yes).performClick()
            assertTrue(runUntil { row(name) == null })
        }
        assertTrue(picked.isFile && !own.exists())
    }
}
