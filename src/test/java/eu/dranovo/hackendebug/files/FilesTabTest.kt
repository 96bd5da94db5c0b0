package eu.dranovo.hackendebug.files

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.DownloadDialog
import eu.dranovo.hackendebug.utils.PreferenceProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Files tab through MainActivity, working on the device stand-in's folder. */
@RunWith(RobolectricTestRunner::class)
class FilesTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity
    private lateinit var tab: FileManagerFragment
    private val sdcard get() = File(device.dir, "storage/emulated/0")

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = device.stop()

    @Test
    fun listsTheInitialFolderFromSettingsAndOpensAFolder() {
        File(sdcard, "notes.txt").writeText("n")
        openFilesTab("/sdcard")
        assertTrue("${shown()}", shown().containsAll(listOf("Download", "DCIM", "notes.txt")))
        row("Download").performClick()
        assertTrue(runUntil { shown().contains("hello.txt") })
    }

    @Test
    fun pullCopiesTheFileIntoTheChosenLocalFolder() {
        File(sdcard, "notes.txt").writeText("pulled")
        openFilesTab("/sdcard")
        row("notes.txt").findViewById<View>(R.id.ib_pull).performClick()
        val dialog = dialog<DownloadDialog>()
        val dest = File((dialog.dialog!!.findViewById<android.widget.Spinner>(R.id.til).selectedItem as File), "notes.txt")
        dialog.dialog!!.findViewById<Button>(R.id.but_download).performClick()
        assertTrue(runUntil { dest.isFile && dest.readText() == "pulled" })
    }

    @Test
    fun pushSendsThePickedFilesIntoTheFolder_andAFailedPushIsReported() {
        openFilesTab("/sdcard")
        val local = Files.createTempDirectory("push").toFile()
        val picks = listOf(File(local, "a.txt").apply { writeText("A") }, File(local, "b.txt").apply { writeText("B") })
        pick(picks)
        assertTrue(runUntil { shown().containsAll(listOf("a.txt", "b.txt")) })
        assertEquals("A", File(sdcard, "a.txt").readText())

        // a file cannot be written where a folder stands: the device's own reason is shown
        pick(listOf(File(local, "Download").apply { writeText("x") }))
        assertTrue(runUntil { snackbarShows { it == "Download: couldn't create file: is a directory" } })
        local.deleteRecursively()
    }

    @Test
    fun deleteRemovesAFileAndAFolder_mkdirMakesOne() {
        File(sdcard, "gone.txt").writeText("g")
        File(sdcard, "old/inner").mkdirs()
        openFilesTab("/sdcard")
        for (name in listOf("gone.txt", "old")) {
            row(name).findViewById<View>(R.id.ib_remove).performClick()
            dialog<DialogFragment>().dialog!!.findViewById<Button>(R.id.but_yes).performClick()
            assertTrue(runUntil { !shown().contains(name) })
        }
        assertTrue(!File(sdcard, "gone.txt").exists() && !File(sdcard, "old").exists())

        main.findViewById<FloatingActionButton>(R.id.fab_but).performClick()
        runUntil(1_000) { false }
        val create = dialog<DialogFragment>().dialog!!
        create.findViewById<EditText>(R.id.et_name).setText("made")
        create.findViewById<Button>(R.id.but_create).performClick()
        assertTrue(runUntil { shown().contains("made") })
        assertTrue(File(sdcard, "made").isDirectory)
    }

    @Test
    fun pasteCopiesAndMovesTheChosenFile_extractUnpacksAZip() {
        File(sdcard, "notes.txt").writeText("n")
        ZipOutputStream(File(sdcard, "z.zip").outputStream()).use { it.putNextEntry(ZipEntry("inner.txt")); it.write("i".toByteArray()) }
        openFilesTab("/sdcard")
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        val paste = menu.findItem(R.id.action_paste)
        AndroidSystem.clickPopupItem(row("notes.txt").findViewById(R.id.ib_3dot), R.id.action_copy)
        assertTrue(paste.isVisible)
        row("Download").performClick()
        assertTrue(runUntil { shown().contains("hello.txt") })
        menu.performIdentifierAction(R.id.action_paste, 0)
        assertTrue(runUntil { shown().contains("notes.txt") })
        assertTrue(File(sdcard, "Download/notes.txt").isFile && File(sdcard, "notes.txt").isFile)

        AndroidSystem.clickPopupItem(row("hello.txt").findViewById(R.id.ib_3dot), R.id.action_cut)
        tab.requireView().findViewById<View>(R.id.ib_up).performClick()
        assertTrue(runUntil { shown().contains("z.zip") })
        menu.performIdentifierAction(R.id.action_paste, 0)
        assertTrue(runUntil { shown().contains("hello.txt") })
        assertTrue(!File(sdcard, "Download/hello.txt").exists() && !paste.isVisible)

        AndroidSystem.clickPopupItem(row("z.zip").findViewById(R.id.ib_3dot), R.id.action_extract)
        assertTrue(runUntil { shown().contains("inner.txt") })
        assertEquals("i", File(sdcard, "inner.txt").readText())
    }

    @Test
    fun permissionsChangeAFileInDataLocalTmpOnly() {
        val tool = File(device.dir, "data/local/tmp/tool").apply { writeText("t") }
        Files.setPosixFilePermissions(tool.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
        openFilesTab("/data/local/tmp")
        AndroidSystem.clickPopupItem(row("tool").findViewById(R.id.ib_3dot), R.id.action_permissions)
        var dialog = dialog<FilePermissionDialog>().dialog!!
        dialog.findViewById<CheckBox>(R.id.cbOwnerExecute).isChecked = true
        dialog.findViewById<View>(R.id.butChange).performClick()
        assertTrue(runUntil { PosixFilePermissions.toString(Files.getPosixFilePermissions(tool.toPath())) == "rwxr--r--" })

        tab.requireView().findViewById<View>(R.id.ib_root).performClick()
        assertTrue(runUntil { shown().contains("data") })
        AndroidSystem.clickPopupItem(row("data").findViewById(R.id.ib_3dot), R.id.action_permissions)
        dialog = dialog<FilePermissionDialog>().dialog!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.butChange).visibility)
    }

    @Test
    fun aTypedMissingFolderIsListedEmptyUnderTheListedPath() {
        openFilesTab("/sdcard")
        val path = tab.requireView().findViewById<EditText>(R.id.atv_path)
        path.setText("/sdcard/nowhere")
        path.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO)
        // the listing's folder comes back with the "/" the request adds; a device lists no entries there
        assertTrue(runUntil { path.text.toString() == "/sdcard/nowhere/" && shown().isEmpty() })
    }

    @Test
    fun aListingThatFailsStopsTheRefreshSpinner() {
        openFilesTab("/sdcard")
        AdbServerForTests.disconnect(device.serial)
        val path = tab.requireView().findViewById<EditText>(R.id.atv_path)
        path.setText("/sdcard/Download")
        path.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO)
        val spinner = tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        assertTrue(spinner.isRefreshing)
        assertTrue(runUntil { snackbarShows { it.startsWith("Error: ") } })
        assertFalse(spinner.isRefreshing)
    }

    @Test
    fun backUpAndABookmarkWorkAfterEnteringThroughTheSdcardLink() {
        openFilesTab("/")
        row("sdcard -> /storage/self/primary").performClick()
        assertTrue(runUntil { shown().contains("Download") })
        row("Download").performClick()
        assertTrue(runUntil { shown().contains("hello.txt") })
        main.onBackPressed()
        assertTrue("back", runUntil { shown().contains("Download") })
        row("Download").performClick()
        assertTrue(runUntil { shown().contains("hello.txt") })
        tab.requireView().findViewById<View>(R.id.ib_up).performClick()
        assertTrue("up", runUntil { shown().contains("Download") })
        // bookmarked here, left, and opened again through the bookmark
        val bookmarks = tab.requireView().findViewById<View>(R.id.ib_bookmark)
        bookmarks.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tab.requireView().findViewById<View>(R.id.ib_root).performClick()
        assertTrue(runUntil { shown().contains("sdcard -> /storage/self/primary") })
        bookmarks.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        assertTrue("bookmark", runUntil { shown().contains("Download") })
    }

    @Test
    fun openShellHereOpensTheShellInTheFolder_andWithNoDeviceAsksForOne() {
        openFilesTab("/sdcard")
        AndroidSystem.clickPopupItem(row("Download").findViewById(R.id.ib_3dot), R.id.action_open_shell_here)
        assertEquals("/sdcard/Download", shadowOf(main).nextStartedActivity.getStringExtra("shell.initial.directory"))
        AdbServerForTests.disconnect(device.serial)
        assertTrue(runUntil { main.getDevice()?.device == "No device connected" })
        AndroidSystem.clickPopupItem(row("Download").findViewById(R.id.ib_3dot), R.id.action_open_shell_here)
        assertTrue(runUntil { snackbarShows { it == main.getString(R.string.cannot_start_shell_connect_device) } })
        assertNull(shadowOf(main).nextStartedActivity)
    }

    // ---- the user's side: MainActivity with the device connected, the Files tab selected

    private fun openFilesTab(dir: String) {
        PreferenceProvider.getDefaultSharedPreferences(app).edit()
            .putString(FileManagerFragment.KEY_FILES_FRAGMENT_CURRENT_PATH, dir).apply()
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.FILES)
        tab = main.pagerAdapter!!.getItem(MainActivity.FragmentIndices.FILES) as FileManagerFragment
        check(runUntil(60_000) { shown().isNotEmpty() }) { "nothing listed" }
    }

    private val list get() = tab.requireView().findViewById<RecyclerView>(R.id.rv_file_list)

    private fun name(row: View) = row.findViewById<TextView>(R.id.tv_file_name).text.toString()

    /** Every listed name, each row bound as the list would bind it when scrolled to. */
    @Suppress("UNCHECKED_CAST")
    private fun shown(): List<String> {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            name(adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView)
        }
    }

    private fun row(name: String): View {
        list.scrollToPosition(shown().indexOf(name))
        runUntil(500) { false }
        return (0 until list.childCount).map { list.getChildAt(it) }.single { name(it) == name }
    }

    private fun pick(files: List<File>) {
        shadowOf(main).clickMenuItem(R.id.action_push)
        val request = shadowOf(main).nextStartedActivityForResult
        val data = Intent().setData(Uri.fromFile(files[0]))
        if (files.size > 1) data.clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[0])).apply {
            files.drop(1).forEach { addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        }.also { data.data = null }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private inline fun <reified T : DialogFragment> dialog(): T {
        runUntil(1_000) { false }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    private fun snackbarShows(text: (String) -> Boolean) = AndroidSystem.snackbars(main).any(text)

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = AndroidSystem.runUntil(timeoutMs, done)
}
