package eu.dranovo.hackendebug

import android.view.View
import android.widget.PopupMenu
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import eu.dranovo.hackendebug.MainActivity.FragmentIndices
import eu.dranovo.hackendebug.adb.AndroidDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a person opens it: the launcher, MainActivity with its device list and its ten tabs. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun server() = AdbServerForTests.start()

    @Test
    fun launcherOpensMainActivityWhoseDeviceListShowsTheConnectedDevice() {
        val device = DeviceStandIn.start()
        try {
            val main = AndroidSystem.launch()
            main.onConnect("127.0.0.1", "${device.port}")
            val spinner = main.findViewById<Spinner>(R.id.spin_devices)
            assertTrue(AndroidSystem.runUntil { (spinner.selectedItem as AndroidDevice).serial == device.serial })
            assertEquals("device", (spinner.selectedItem as AndroidDevice).stateStr)
        } finally {
            device.stop()
        }
    }

    @Test
    fun everyTabShowsItsPageFabAndMenu() {
        val main = AndroidSystem.launch()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val fab = main.findViewById<FloatingActionButton>(R.id.fab_but)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val menu = toolbar.menu
        val fabTabs = with(FragmentIndices) { setOf(COMMANDS, PAKCAGES, SCREENCAP, FILES, BACKUP, FLASHING) }
        val pageMenus = listOf(R.menu.command_menu, R.menu.logcat_menu, R.menu.package_menu, R.menu.process_menu,
            R.menu.screencap_menu, R.menu.device_menu, R.menu.file_menu, R.menu.backup_fragment_menu, null, null)
        for (i in 0 until 10) {
            tabs.getTabAt(i)!!.select()
            AndroidSystem.runUntil(1_000)
            val page = main.pagerAdapter!!.getItem(i)
            assertTrue("tab $i", main.pager.currentItem == i && page.isResumed && page.requireView().isShown)
            assertEquals("tab $i", i in fabTabs, fab.visibility == View.VISIBLE)
            val expected = PopupMenu(main, null).menu.also { m -> (listOf(R.menu.menu_3dots) + pageMenus[i]).forEach { it?.let { main.menuInflater.inflate(it, m) } } }
            assertEquals("tab $i", (0 until expected.size()).map { expected.getItem(it).itemId }.sorted(), (0 until menu.size()).map { menu.getItem(it).itemId }.sorted())
            toolbar.showOverflowMenu()
            AndroidSystem.runUntil(300)
            assertTrue("tab $i", toolbar.isOverflowMenuShowing)
            toolbar.hideOverflowMenu()
        }
    }
}
