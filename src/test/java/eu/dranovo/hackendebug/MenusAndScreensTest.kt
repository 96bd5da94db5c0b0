package eu.dranovo.hackendebug

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import eu.dranovo.hackendebug.about.AboutDialog
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.DeviceListingService
import eu.dranovo.hackendebug.engagement.EngagementReceiver
import eu.dranovo.hackendebug.help.HelpDialog
import eu.dranovo.hackendebug.projects.OtherProjectsActivity
import eu.dranovo.hackendebug.utils.FatalErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity's 3-dot menu, About, Help, the fatal error dialog, tips and the other-projects screen. */
@RunWith(RobolectricTestRunner::class)
class MenusAndScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AdbServerForTests.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AndroidSystem.runUntil(300)
    }

    private fun select(id: Int) = main.onOptionsItemSelected(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { "${it.component!!.className} ${it.action}" }.toList()

    private fun composeRoots(v: View): List<View> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tree(n: SemanticsNode) = generateSequence(listOf(n)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()

    /** The Compose semantics nodes under [v]. */
    private fun composeNodes(v: View) = composeRoots(v).flatMap { tree((it as RootForTest).semanticsOwner.unmergedRootSemanticsNode).toList() }

    private fun texts(n: SemanticsNode) = n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    private fun composeTexts(v: View) = composeNodes(v).flatMap { texts(it) }

    /** Taps the middle of the innermost clickable that shows [text]. */
    private fun composeTap(v: View, text: String) {
        val root = composeRoots(v).first { r -> composeNodes(r).any { text in texts(it) } }
        val node = composeNodes(root).last { n -> SemanticsActions.OnClick in n.config && tree(n).any { text in texts(it) } }
        val at = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0))
        AndroidSystem.runUntil(100)
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? = if (cls.isInstance(v)) cls.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    @Test
    fun menuItemsRefreshRestartOpenSettingsScreensAndShare() {
        startedServices()
        select(R.id.action_refresh_device_list)
        assertEquals(listOf("${AdbServerService::class.java.name} action.refresh.usb.devices", "${DeviceListingService::class.java.name} ${DeviceListingService.ACTION_GET_DEVICE_LIST}"), startedServices())
        select(R.id.action_restart_adb_server)
        assertEquals(listOf("${AdbServerService::class.java.name} null", "${AdbServerService::class.java.name} action.refresh.usb.devices",
            "${DeviceListingService::class.java.name} ${DeviceListingService.ACTION_GET_DEVICE_LIST}"), startedServices())

        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_show_developer_settings).isVisible)
        select(R.id.action_show_developer_settings)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(main).nextStartedActivity.action)

        select(R.id.action_like_share_link)
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(main.getString(R.string.like_share_msg), shared.getStringExtra(Intent.EXTRA_TEXT))

        select(R.id.action_manage_storage_dialog)
        AndroidSystem.runUntil(200)
        assertEquals(main.getString(R.string.why_need_manage_storage_permission),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun aboutShowsTheVersionAndCloses_helpShowsThePageWhoseOutsideLinksOpenTheBrowser() {
        select(R.id.action_about)
        assertTrue(AndroidSystem.runUntil(5_000) { AndroidSystem.dialog(main) is AboutDialog })
        val about = AndroidSystem.dialog(main)!!
        val aboutView = about.dialog!!.window!!.decorView
        assertTrue(AndroidSystem.runUntil(5_000) { composeTexts(aboutView).any { Regex(""".+ \d+\.\d+.* \(\d+\)""").matches(it) } })
        composeTap(aboutView, main.getString(R.string.but_close))
        assertTrue(AndroidSystem.runUntil(2_000) { !about.isAdded })

        select(R.id.action_help)
        assertTrue(AndroidSystem.runUntil(5_000) { AndroidSystem.dialog(main) is HelpDialog })
        val helpView = AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView
        assertTrue(AndroidSystem.runUntil(5_000) { find(helpView, WebView::class.java) != null })
        val web = find(helpView, WebView::class.java)!!
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).lastLoadedUrl)
        val page = app.assets.open("help/index.html").bufferedReader().readText()
        val links = Regex("""href="(https?://[^"]+)"""").findAll(page).map { it.groupValues[1] }.toList()
        assertEquals(2, links.size)
        for (link in links) {
            assertTrue(link, web.webViewClient.shouldOverrideUrlLoading(web, link))
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to link, opened.action to opened.dataString)
        }
        // any other link stays in the help view
        assertTrue(!web.webViewClient.shouldOverrideUrlLoading(web, "https://other.example/") && shadowOf(main).nextStartedActivity == null)
    }

    @Test
    fun theServersFatalErrorBroadcastShowsTheFatalErrorDialog() {
        app.sendBroadcast(Intent(AdbServerService.ACTION_ADB_FATAL_ERROR).putExtra("key.error", "bind: address in use").setPackage(app.packageName))
        assertTrue(AndroidSystem.runUntil(5_000) { AndroidSystem.dialog(main) is FatalErrorDialog })
        val texts = AndroidSystem.texts(AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView)
        assertTrue("$texts", texts.any { it.startsWith(main.getString(R.string.err_port_taken)) && it.endsWith("bind: address in use") })
    }

    @Test
    fun updateAndAlarmBroadcastsPostTheUpdateNoticeAndTheNextTips() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun title(id: Int) = nm.getNotification(id)?.extras?.getCharSequence("android.title")?.toString()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        AndroidSystem.runUntil(300)
        assertEquals("Trick With Font", title(8888))
        // the alarm's intent, as EngagementManager schedules it
        app.sendBroadcast(Intent(app, EngagementReceiver::class.java))
        AndroidSystem.runUntil(300)
        assertEquals("Extract APKs", title(8888))
        val open = shadowOf(nm.getNotification(8888).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to 2, open.component!!.className to open.getIntExtra("extra_target_tab", -1))
        // the tip opens MainActivity with the tip's dialog, whose button goes to the tab; leaving it schedules the next tip
        val opened = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        AndroidSystem.runUntil(300)
        (AndroidSystem.dialog(opened.get())!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidSystem.runUntil(300)
        assertEquals(2, opened.get().pager.currentItem)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        opened.pause()
        assertTrue(alarms.nextScheduledAlarm != null)
        opened.resume()
        assertTrue(alarms.nextScheduledAlarm == null)

        // the tips go round: after the last one the first comes again
        repeat(5) { app.sendBroadcast(Intent(app, EngagementReceiver::class.java)) }
        AndroidSystem.runUntil(300)
        assertEquals("Trick With Font", title(8888))

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 290
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        AndroidSystem.runUntil(300)
        assertTrue(nm.getNotification(8889) != null)
    }

    @Test
    fun otherProjectsScreenListsTheProjectsAndOpensTheStoreOrTheSite() {
        val screen = Robolectric.buildActivity(OtherProjectsActivity::class.java).setup().get()
        val root = screen.window.decorView
        assertTrue(AndroidSystem.runUntil(5_000) { screen.getString(R.string.project_cinejma_name) in composeTexts(root) })
        composeTap(root, screen.getString(R.string.project_cinejma_name))
        assertEquals("https://webproject-one.example", shadowOf(screen).nextStartedActivity.dataString)
        val list = composeNodes(root).first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!
        assertTrue((0..9).any { list(it); AndroidSystem.runUntil(300) { screen.getString(R.string.project_power_apk_name) in composeTexts(root) } })
        composeTap(root, screen.getString(R.string.project_power_apk_name))
        val store = shadowOf(screen).nextStartedActivity
        assertEquals("market://details?id=com.example.apktools" to "com.android.vending", store.dataString to store.`package`)
    }
}
