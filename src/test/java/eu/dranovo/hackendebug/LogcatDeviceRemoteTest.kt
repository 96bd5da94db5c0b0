package eu.dranovo.hackendebug

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.MainActivity.FragmentIndices
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.connection.ConnectionService
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Logcat, Device and Remote, each as a user runs it from MainActivity against the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class LogcatDeviceRemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AdbServerForTests.start()
        device = DeviceStandIn.start()
        AndroidSystem.forgetFileProviderRoots()
    }

    @After
    fun tearDown() = device.stop()

    private fun runApp(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)

    /** MainActivity with the stand-in connected and selected, on the given tab. */
    private fun openTab(tab: Int) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        select(device)
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        runApp(500)
    }

    /** Connects [d] and selects it in the device list, as a user does. */
    private fun select(d: DeviceStandIn) {
        val results = { AndroidSystem.broadcasts().count { it.action == ConnectionService.ACTION_ADB_CONNECT_RESULT } }
        val before = results()
        main.onConnect("127.0.0.1", "${d.port}")
        assertTrue(runApp { results() > before })
        // the server's device events reach only the first test's application: refresh as a user would
        menu.performIdentifierAction(R.id.action_refresh_device_list, 0)
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        // pick this one as a user would
        val position = { (0 until spinner.count).firstOrNull { (spinner.getItemAtPosition(it) as AndroidDevice).serial == d.serial } }
        assertTrue(runApp { position() != null })
        spinner.setSelection(position()!!)
        assertTrue(runApp { (spinner.selectedItem as AndroidDevice).serial == d.serial && main.getDevice()?.serial == d.serial })
    }

    private val menu get() = main.findViewById<Toolbar>(R.id.toolbar).menu

    private fun shownLines(): List<TextView> {
        val list = main.pagerAdapter!!.getItem(FragmentIndices.LOGCAT).requireView().findViewById<RecyclerView>(R.id.rv_log_list)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private val logLines = listOf(
        "12-16 10:00:00.100  1200  1200 E Probe   : failed to open",
        "12-16 10:00:00.200  1200  1201 W Probe   : low on slots",
        "12-16 10:00:00.300  1200  1202 I Probe   : ready",
        "short line")

    @Test
    fun logcatTabStreamsTheDeviceLogColouredByLevel() {
        val log = File(device.dir, "data/logcat").apply { writeText(logLines.take(3).joinToString("\n", postfix = "\n")) }
        openTab(FragmentIndices.LOGCAT)
        assertTrue(runApp { shownLines().size == 3 })
        log.appendText(logLines[3] + "\n")
        assertTrue(runApp { shownLines().size == 4 })
        assertEquals(logLines, shownLines().map { it.text.toString() })
        assertEquals(listOf(Color.RED, Color.YELLOW, Color.BLUE, Color.BLUE), shownLines().map { it.currentTextColor })
    }

    @Test
    fun logcatMenuFiltersSharesAndClearsTheLog() {
        val log = File(device.dir, "data/logcat").apply { writeText(logLines.joinToString("\n", postfix = "\n")) }
        openTab(FragmentIndices.LOGCAT)
        assertTrue(runApp { shownLines().size == 4 })
        (menu.findItem(R.id.action_search).actionView as SearchView).setQuery("PROBE", true)
        assertTrue(runApp { shownLines().size == 3 })

        menu.performIdentifierAction(R.id.action_share, 0)
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(logLines.take(3).joinToString("\n", postfix = "\n\n")))

        menu.performIdentifierAction(R.id.action_clear_log, 0)
        assertTrue(runApp { log.length() == 0L && shownLines().isEmpty() })
    }

    @Test
    fun logcatPausesGoesToTopAndBottomAndSharesALongLogAsAFile() {
        val line = { n: Int -> "12-16 10:00:00.%03d  1200  1200 I Probe   : line %d".format(n % 1000, n) }
        val log = File(device.dir, "data/logcat").apply { writeText((1..200).joinToString("") { line(it) + "\n" }) }
        openTab(FragmentIndices.LOGCAT)
        val list = main.pagerAdapter!!.getItem(FragmentIndices.LOGCAT).requireView().findViewById<RecyclerView>(R.id.rv_log_list)
        assertTrue(runApp { shownLines().lastOrNull()?.text.toString() == line(200) })

        menu.performIdentifierAction(R.id.action_pause, 0)
        log.appendText((201..210).joinToString("") { line(it) + "\n" })
        assertTrue(runApp { list.adapter!!.itemCount == 210 })
        runApp(500)
        assertTrue(shownLines().none { it.text.toString() == line(210) })
        menu.performIdentifierAction(R.id.action_go_bottom, 0)
        assertTrue(runApp { shownLines().last().text.toString() == line(210) })
        menu.performIdentifierAction(R.id.action_go_top, 0)
        assertTrue(runApp { shownLines().first().text.toString() == line(1) })
        menu.performIdentifierAction(R.id.action_pause, 0)
        log.appendText(line(211) + "\n")
        assertTrue(runApp { shownLines().last().text.toString() == line(211) })

        menu.performIdentifierAction(R.id.action_share, 0)
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM))
        assertTrue(File(app.cacheDir, "log.txt").readText().startsWith((1..211).joinToString("\n", postfix = "\n") { line(it) }))
    }

    @Test
    fun logcatRestartsOnTheNewlySelectedDevice() {
        File(device.dir, "data/logcat").writeText(logLines[0] + "\n")
        val other = DeviceStandIn.start()
        try {
            File(other.dir, "data/logcat").writeText(logLines[1] + "\n")
            openTab(FragmentIndices.LOGCAT)
            assertTrue(runApp { shownLines().map { it.text.toString() } == listOf(logLines[0]) })
            select(other)
            assertTrue(runApp { shownLines().map { it.text.toString() } == listOf(logLines[1]) })
        } finally {
            other.stop()
        }
    }

    @Test
    fun deviceTabShowsTheFiveSectionsTheDeviceAnsweredAndSharesThem() {
        File(device.dir, "sys/class/power_supply/battery/capacity").writeText("57\n")
        File(device.dir, "sys/class/thermal/thermal_zone0/temp").writeText("45678\n")
        File(device.dir, "data/settings/secure").writeText("android_id=feedc0de12345678\n")
        File(device.dir, "data/system/display").appendText("name=Probe Panel\n")
        openTab(FragmentIndices.DEVICE)
        val page = main.pagerAdapter!!.getItem(FragmentIndices.DEVICE).requireView()
        fun section(id: Int) = page.findViewById<View>(id).findViewById<TextView>(R.id.tv_content).text.toString()
        assertTrue(runApp { section(R.id.include_display).isNotEmpty() })

        val figures = """.+ \| .+ \(\d+%\) \| .+"""
        assertTrue(section(R.id.include_status), Regex("Battery\n57%\n\nStorage \\(Total \\| Used \\| Free\\)\n$figures\n\n" +
            "RAM \\(Total \\| Used \\| Free\\)\n$figures\n\nCPU Temp\n45°C\n\nUptime\n(\\d+d )?(\\d+h )?\\d+m").matches(section(R.id.include_status)))
        assertEquals("Android version\n14\n\nSDK version\n34\n\nAndroid ID\nfeedc0de12345678\n\nKernel\n" +
            File("/proc/version").readText().trim(), section(R.id.include_android))
        assertTrue(Regex("CPU\n[\\s\\S]+\n\nABI\narm64-v8a,armeabi-v7a,armeabi\n\nMemory\nMemTotal:[\\s\\S]+").matches(section(R.id.include_cpu)))
        assertTrue(section(R.id.include_battery).startsWith("Battery details\nCurrent Battery Service state:") &&
            section(R.id.include_battery).contains("\n  level: 57\n"))
        assertTrue(section(R.id.include_display).startsWith("Display details\nDISPLAY MANAGER (dumpsys display)") &&
            section(R.id.include_display).contains("DisplayDeviceInfo{\"Probe Panel\""))

        assertSectionsReadable(page)

        menu.performIdentifierAction(R.id.action_share, 0)
        val sent = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(section(R.id.include_android)) && text.contains(section(R.id.include_display)))
    }

    @Test
    @Config(qualifiers = "+night")
    fun deviceTabDrawsItsSectionsReadablyInTheDarkTheme() {
        openTab(FragmentIndices.DEVICE)
        val page = main.pagerAdapter!!.getItem(FragmentIndices.DEVICE).requireView()
        assertTrue(runApp { page.findViewById<View>(R.id.include_display).findViewById<TextView>(R.id.tv_content).text.isNotEmpty() })
        assertSectionsReadable(page)
    }

    /** Each title and value of each section is drawn opaque and stands out from its card (contrast 3:1 at least). */
    private fun assertSectionsReadable(page: View) {
        for (id in listOf(R.id.include_status, R.id.include_android, R.id.include_cpu, R.id.include_battery, R.id.include_display)) {
            val card = page.findViewById<View>(id).findViewById<CardView>(R.id.cv_android).cardBackgroundColor.defaultColor
            val text = page.findViewById<View>(id).findViewById<TextView>(R.id.tv_content).text as Spanned
            val colours = text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
            assertTrue("$colours on $card", colours.isNotEmpty() && colours.all { Color.alpha(it) == 255 && ColorUtils.calculateContrast(it, card) >= 3 })
        }
    }

    @Test
    fun remoteTabSendsKeyEventsAndTextToTheDevice() {
        openTab(FragmentIndices.REMOTE)
        val page = main.pagerAdapter!!.getItem(FragmentIndices.REMOTE).requireView()
        val received = File(device.dir, "data/input.log")
        page.findViewById<View>(R.id.butPower).performClick()
        assertTrue(runApp { received.exists() && received.readLines() == listOf("keyevent 26") })

        page.findViewById<View>(R.id.butKeyboard).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("it's a test")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(runApp { received.readLines() == listOf("keyevent 26", "text it's%sa%stest") })
    }
}
