package eu.dranovo.hackendebug

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system's part that Robolectric leaves out: opens the app through the manifest's launcher
 * activity and on to the activity it starts; creates each service the app starts (once per test's
 * application) and hands it every start command. Services are never destroyed: several end their
 * process in onDestroy, which here would be the JVM. Robolectric delivers the broadcasts as the main
 * looper runs. USB devices are plugged in and out here too.
 */
object AndroidSystem {
    private val services = HashMap<String, Service>()
    private var app: Application? = null
    private var startId = 0

    /** Every start command handed to a service of this test's application, in order. */
    val started = ArrayList<Intent>()

    /** Taps the launcher icon: the launcher activity (the consent gate) forwards to MainActivity. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): MainActivity {
        val ctx = RuntimeEnvironment.getApplication()
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val gate = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        val next = shadowOf(gate).nextStartedActivity!!
        check(gate.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * Opens MainActivity, connects [device] through the devices bar's connect step and selects it
     * in the device list as a user does, then opens [tab] (MainActivity.FragmentIndices).
     */
    fun openWithDevice(device: DeviceStandIn, tab: Int? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onConnect("127.0.0.1", "${device.port}")
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        val index = { (0 until spinner.count).indexOfFirst { (spinner.getItemAtPosition(it) as? AndroidDevice)?.serial == device.serial } }
        check(runUntil(60_000) { index() >= 0 }) { "device not listed" }
        if (spinner.selectedItemPosition != index()) spinner.setSelection(index())
        check(runUntil { main.getDevice()?.serial == device.serial }) { "device not selected" }
        tab?.let { main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(it)!!.select(); runUntil(300) }
        return main
    }

    /** Picks the device [serial] in [main]'s device list, as a user does, once it is listed. */
    fun pickDevice(main: MainActivity, serial: String) {
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        val index = { (0 until spinner.count).indexOfFirst { (spinner.getItemAtPosition(it) as? AndroidDevice)?.serial == serial } }
        check(runUntil { index() >= 0 }) { "$serial not listed" }
        if (main.getDevice()?.serial != serial) // Robolectric's setSelection hands the listener no view
            spinner.onItemSelectedListener!!.onItemSelected(spinner, View(main), index(), index().toLong())
        check(runUntil { main.getDevice()?.serial == serial }) { "$serial not selected" }
    }

    /**
     * The broadcasts sent in this test so far. Robolectric's list of them is synchronized, and the app's
     * threads add to it: it is copied under its lock, never walked as it is.
     */
    fun broadcasts(): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.let { synchronized(it) { it.toList() } }

    /** The dialog fragment showing last, in the activity or in one of its fragments. */
    fun dialog(activity: FragmentActivity): DialogFragment? = activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments }
        .filterIsInstance<DialogFragment>().lastOrNull { it.isAdded && it.dialog?.isShowing == true }

    /** Every text under [v]. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the snackbars showing in [activity], whichever part of it showed them. */
    fun snackbars(activity: Activity): List<String> {
        fun under(v: View): List<String> = when {
            v.id == com.google.android.material.R.id.snackbar_text && v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { under(v.getChildAt(it)) }
            else -> emptyList()
        }
        return under(activity.window.decorView)
    }

    /** Clicks [anchor], which shows a popup menu (framework or AndroidX), and then its item [itemId]. */
    fun clickPopupItem(anchor: View, itemId: Int) {
        anchor.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val menuList = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        menuList.performItemClick(null, (0 until menuList.adapter.count).first { (menuList.adapter.getItem(it) as MenuItem).itemId == itemId }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the app (main looper, its clock in step, started services) until [done] or the timeout. */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            startServices()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        val ctx = RuntimeEnvironment.getApplication()
        if (ctx !== app) { services.clear(); started.clear(); app = ctx }
        while (true) {
            val intent = shadowOf(ctx).nextStartedService ?: return
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            started += intent
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /**
     * Plugs in a USB device that stands for [device]: in fastboot mode its fastboot port answers for it,
     * else its adb port. The native stand-in asks the port that sixo.usb.device names. As Android does,
     * UsbManager lists the device, with permission, and ACTION_USB_DEVICE_ATTACHED is broadcast.
     */
    fun attachUsb(device: DeviceStandIn, fastboot: Boolean): UsbDevice {
        System.setProperty("sixo.usb.device", "127.0.0.1:${device.ports.getValue(if (fastboot) "fastboot" else "adb")}")
        val serial = File(device.dir, "data/props").readLines().first { it.startsWith("ro.serialno=") }.substringAfter('=')
        val usb = UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, if (fastboot) USB_FASTBOOT else USB_ADB, 0, 0, 0,
            "Google", "Pixel", "1.0", arrayOf(), serial, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = serial })
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, true)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        return usb
    }

    /**
     * Pulls [usb] out: UsbManager no longer lists it and ACTION_USB_DEVICE_DETACHED is broadcast. The
     * cable also ends an adb device's transport, here the adb server's connection to the stand-in.
     */
    fun detachUsb(usb: UsbDevice) {
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.getSystemService(UsbManager::class.java)).removeUsbDevice(usb)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        if (usb.productId == USB_ADB) AdbServerForTests.disconnect(System.getProperty("sixo.usb.device"))
        System.clearProperty("sixo.usb.device")
    }

    private const val USB_ADB = 0x4ee7
    private const val USB_FASTBOOT = 0x4ee0

    /**
     * FileProvider keeps each authority's roots in a static map, read from the app folders of the
     * first test that shared a file; Robolectric gives each test new folders. Forgets them, as a new
     * process would.
     */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
