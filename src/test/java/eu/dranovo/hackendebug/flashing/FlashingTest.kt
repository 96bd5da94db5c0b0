package eu.dranovo.hackendebug.flashing

import android.app.Activity
import android.app.ActivityManager
import android.app.JobSchedulerImpl
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.MainActivity.FragmentIndices
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.connection.ConnectionService
import eu.dranovo.hackendebug.utils.DynamicSearchDialog
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.TextProgressDialog
import eu.dranovo.hackendebug.utils.TransferProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

/** The Flashing tab's buttons, sideload and the fastboot shell, with the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class FlashingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() = AdbServerForTests.start()

    @After
    fun tearDown() { if (::device.isInitialized) device.stop() }

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = AndroidSystem.runUntil(timeoutMs, done)

    /** The fastboot commands the app sent to FlashingService. */
    private fun sentCommands() = AndroidSystem.started.filter { it.hasExtra("key.command") }

    /** MainActivity on the Flashing tab; connected to the device stand-in when [connect]. */
    private fun flashingTab(connect: Boolean, vararg args: String): MainActivity {
        device = DeviceStandIn.start(null, "--fastboot-port", "0", *args)
        System.setProperty("sixo.fastboot.target", "tcp:127.0.0.1:${device.ports.getValue("fastboot")}")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        if (connect) {
            main.onConnect("127.0.0.1", "${device.port}")
            assertTrue(runUntil { AndroidSystem.broadcasts().any { it.action == ConnectionService.ACTION_ADB_CONNECT_RESULT } })
            // a device in sideload state is no "device" that the server announces: the user refreshes the list
            if ("--sideload" in args) shadowOf(main).clickMenuItem(R.id.action_refresh_device_list)
            AndroidSystem.pickDevice(main, device.serial)
        }
        main.pager.currentItem = FragmentIndices.FLASHING
        runUntil(500) { false }
        return main
    }

    /** The result dialog's title and lines. */
    private fun result(main: MainActivity): Pair<String?, List<String>> =
        (main.supportFragmentManager.findFragmentByTag(DynamicSearchDialog::class.java.name) as DynamicSearchDialog?)
            .let { Pair(it?.arguments?.getString("title"), it?.content.orEmpty()) }

    private fun click(main: Activity, id: Int) = assertTrue(main.findViewById<View>(id).performClick())

    /** Sideload: the disclaimer agreed to and [zip] picked in the file picker. */
    private fun pickForSideload(main: MainActivity, zip: Uri) {
        click(main, R.id.butSideload)
        runUntil(500) { false }
        val disclaimer = main.supportFragmentManager.fragments.first { it is DialogFragment && it.javaClass.simpleName == "GenericDisclaimerDialog" } as DialogFragment
        assertTrue(disclaimer.dialog!!.findViewById<View>(R.id.butAgree).performClick())
        runUntil(500) { false }
        // no "not in sideload mode" warning: the device's state is sideload, so the file picker opens
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(zip))
    }

    /**
     * The screen recreated, as a rotation does, while [service] runs: the recreated progress dialog
     * under [dialogTag] must still stop it when cancelled.
     */
    private fun assertCancelAfterRecreationStops(dialogTag: String, service: Class<*>) {
        shadowOf(Looper.getMainLooper()).idle()
        val running = ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, service) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        controller.recreate()
        val progress = controller.get().supportFragmentManager.findFragmentByTag(dialogTag) as DialogFragment
        assertTrue(progress.dialog!!.findViewById<View>(R.id.butCancel).performClick())
        assertEquals(service.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun rebootButtonRebootsAnAdbDeviceToTheBootloader() {
        val main = flashingTab(true)
        click(main, R.id.butRebootBootloader)
        assertTrue(runUntil { result(main).first == "# reboot bootloader" })
        assertEquals("adb bootloader", File(device.dir, "data/reboot.log").readText().trim())
    }

    @Test
    fun anAdbUsbDeviceIsListedAndRebootedByTheRebootButton_andLeavesTheListWhenDetached() {
        val main = flashingTab(false)
        val usb = AndroidSystem.attachUsb(device, fastboot = false)
        AndroidSystem.pickDevice(main, device.serial)
        click(main, R.id.butRebootBootloader)
        assertTrue(runUntil { result(main).first == "# reboot bootloader" })
        assertEquals("adb bootloader", File(device.dir, "data/reboot.log").readText().trim())
        AndroidSystem.detachUsb(usb)
        assertTrue(runUntil { main.connectedDevices.none { it.serial == device.serial } })
    }

    @Test
    fun getvarAllWithoutADeviceRunsFastbootOnTheStandInsPort() {
        val main = flashingTab(false)
        click(main, R.id.butPrintVars)
        assertTrue(runUntil { "(bootloader) serialno:STANDIN0001" in result(main).second })
        assertEquals("# fastboot getvar all", result(main).first)
        runUntil(2_000) { false }
        assertEquals(1, AndroidSystem.broadcasts().count { it.action == FlashingService.ACTION_COMMAND_RESULT })
    }

    @Test
    fun cancellingTheProgressDialogAfterTheScreenIsRecreatedStopsTheCommand() {
        val main = flashingTab(false)
        click(main, R.id.butPrintVars)
        assertCancelAfterRecreationStops(TextProgressDialog::class.java.name, FlashingService::class.java)
    }

    @Test
    fun deviceInfoShowsTheBootloadersFlags() {
        val main = flashingTab(false)
        File(device.dir, "data/fastboot/vars").appendText("tampered=yes\n")
        click(main, R.id.butShowInfo)
        // fastboot's first line follows its blanked progress text
        val flags = listOf("(bootloader) Device tampered: true", "(bootloader) Device unlocked: false")
        assertTrue(runUntil { result(main).second.map { it.trim() }.containsAll(flags) })
        assertEquals("# fastboot oem device-info", result(main).first)
    }

    @Test
    fun sideloadSendsTheWholePackageToADeviceInSideloadState() {
        val main = flashingTab(true, "--sideload")
        val zip = File(app.cacheDir, "ota.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("payload.bin")); it.write(ByteArray(300_000) { n -> (n * 7).toByte() }) }
        // JobIntentService.enqueueWork goes to the JobScheduler, whose Robolectric shadow drops the work:
        // this scheduler keeps the work the app enqueues, to be run as the job would run it
        val enqueued = ArrayList<Intent>()
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.JOB_SCHEDULER_SERVICE, object : JobSchedulerImpl(app, null) {
            override fun enqueue(job: JobInfo, work: JobWorkItem) = JobScheduler.RESULT_SUCCESS.also { enqueued += work.intent }
        })
        pickForSideload(main, Uri.fromFile(zip))
        runUntil(500) { false }
        val work = enqueued.single()
        assertEquals(device.serial, work.getParcelableExtra<AndroidDevice>("key.android.device")!!.serial)
        val service = Robolectric.buildService(SideloadService::class.java).create().get()
        SideloadService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(service, work)
        val shown = { (main.supportFragmentManager.findFragmentByTag(SideloadDialog::class.java.name) as SideloadDialog).dialog!!.findViewById<TextView>(R.id.tvSideloadResult).text.toString() }
        assertTrue(shown(), runUntil { shown().endsWith("Success\ndone") })
        assertTrue(shown().contains("serving: '${zip.path}'"))
        assertArrayEquals(zip.readBytes(), File(device.dir, "data/sideload/update.zip").readBytes())
    }

    @Test
    fun cancellingTheSideloadFileCopyAfterTheScreenIsRecreatedStopsIt() {
        val main = flashingTab(true, "--sideload")
        // a document that has no file path: it is copied into the cache before it is sideloaded
        val zip = File(app.cacheDir, "ota.zip").apply { writeBytes(ByteArray(1_000)) }
        AndroidSystem.forgetFileProviderRoots()
        pickForSideload(main, Utils.getFileProviderUri(app, zip))
        assertCancelAfterRecreationStops(TransferProgressDialog::class.java.name, FileCacheService::class.java)
    }

    @Test
    fun fastbootShellRunsEachPartOfTheLineOnAFastbootUsbDevice_whichLeavesTheListWhenDetached() {
        val main = flashingTab(false)
        click(main, R.id.fab_but)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.err_device_not_in_fastboot_mode), ShadowToast.getTextOfLatestToast())

        // the device stand-in plugged in over USB in fastboot mode, its own fastboot listed and picked;
        // fastboot reaches it through the USB device alone
        System.clearProperty("sixo.fastboot.target")
        File(device.dir, "data/fastboot/vars").appendText("current-slot=b\n")
        val usb = AndroidSystem.attachUsb(device, fastboot = true)
        val listed = { main.connectedDevices.indexOfFirst { it.isFastboot && it.serial == "STANDIN0001" } }
        assertTrue(runUntil { listed() >= 0 })
        val fb = main.connectedDevices[listed()]
        main.findViewById<android.widget.Spinner>(R.id.spin_devices).setSelection(listed(), false)
        runUntil(500) { false }
        click(main, R.id.fab_but)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(FastbootShellActivity::class.java.name, open.component!!.className)

        val shell = Robolectric.buildActivity(FastbootShellActivity::class.java, open).setup().get()
        shell.findViewById<TextView>(R.id.etShellCmd).text = "getvar product && getvar serialno"
        click(shell, R.id.butPostCommand)
        assertTrue(runUntil { sentCommands().size == 2 })
        assertEquals(listOf("getvar product", "getvar serialno"), sentCommands().map { it.getStringArrayExtra("key.command")!!.joinToString(" ") })
        assertTrue(sentCommands().all { it.action == FlashingService.ACTION_PROCESS_COMMAND_SYNC && it.getParcelableExtra<AndroidDevice>("key.android.device") == fb })
        val out = shell.findViewById<TextView>(R.id.tvShellResult)
        assertTrue(out.text.startsWith("\n\n$ getvar product && getvar serialno"))
        assertTrue(out.text.toString(), runUntil { "product: panther" in out.text && "serialno: STANDIN0001" in out.text })

        // without "&&" each line is a command; blank parts are dropped
        shell.findViewById<TextView>(R.id.etShellCmd).text = "getvar current-slot\n\n getvar unlocked \n"
        click(shell, R.id.butPostCommand)
        assertTrue(runUntil { sentCommands().size == 4 })
        assertEquals(listOf("getvar current-slot", "getvar unlocked"), sentCommands().drop(2).map { it.getStringArrayExtra("key.command")!!.joinToString(" ") })
        assertTrue(out.text.toString(), runUntil { "current-slot: b" in out.text && "unlocked: no" in out.text })

        AndroidSystem.detachUsb(usb)
        assertTrue(runUntil { listed() < 0 })
    }
}
