package eu.dranovo.hackendebug

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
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
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system's part that Robolectric leaves out: opens the app through the manifest's launcher
 * activity and on to the activity it starts; creates each service the app starts (once per test's
 * application) and hands it every start command. Services are never destroyed: several end their
 * process in onDestroy, which here would be the JVM. Robolectric delivers the broadcasts as the main
 * looper runs.
 */
object AndroidSystem {
    private val services = HashMap<String, Service>()
    private var app: Application? = null
    private var startId = 0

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
        if (ctx !== app) { services.clear(); app = ctx }
        while (true) {
            val intent = shadowOf(ctx).nextStartedService ?: return
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /**
     * FileProvider keeps each authority's roots in a static map, read from the app folders of the
     * first test that shared a file; Robolectric gives each test new folders. Forgets them, as a new
     * process would.
     */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
