package eu.dranovo.hackendebug.connection

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.net.nsd.NsdServiceInfo
import androidx.core.app.RemoteInput
import androidx.core.os.bundleOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.lifecycleScope
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.AutocompleteAdapter
import eu.dranovo.hackendebug.utils.PreferenceProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The connection jobs through MainActivity's devices bar, with the device stand-in as the other device. */
@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AdbServerForTests.start()
        // mDNS autofill stays off: the resolvers would join 224.0.0.251
        PreferenceProvider.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_try_autofetch_connection_params), false)
            .putBoolean(app.getString(R.string.key_try_autofetch_pairing_info), false).apply()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        device = DeviceStandIn.start(null, "--pair-port", "0", "--pair-code", "482913")
    }

    @After
    fun tearDown() = device.stop()

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)
    private fun toasted(text: String) = runUntil { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun listed(serial: String): Boolean {
        val spinner = main.findViewById<Spinner>(R.id.spin_devices)
        return (0 until spinner.count).any { (spinner.getItemAtPosition(it) as? AndroidDevice)?.serial == serial }
    }

    /** Taps the devices bar's connect button, fills in the address and returns the dialog's view. */
    private fun openConnectDialog(port: Int? = null): View {
        main.findViewById<View>(R.id.ib_connect_to).performClick()
        check(runUntil { AndroidSystem.dialog(main) is ConnectDialog })
        val v = AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView
        port?.let {
            v.findViewById<EditText>(R.id.etIpAddress).setText("127.0.0.1")
            v.findViewById<EditText>(R.id.etPort).setText("$it")
        }
        return v
    }

    private fun connectTo(port: Int) = openConnectDialog(port).findViewById<View>(R.id.butConnect).performClick()

    @Test
    fun connectListsTheDeviceShowsAFailureSavesAndReconnectsTheAddress() {
        main = AndroidSystem.launch()
        val closed = ServerSocket(0).use { it.localPort }
        connectTo(closed)
        assertTrue(toasted("127.0.0.1:$closed"))
        connectTo(device.port)
        assertTrue(runUntil(60_000) { listed(device.serial) })

        val field = openConnectDialog().findViewById<AutoCompleteTextView>(R.id.etIpAddress)
        assertTrue(runUntil { field.adapter != null })
        val adapter = field.adapter as AutocompleteAdapter
        assertEquals(listOf("127.0.0.1"), adapter.objects)
        adapter.onItemRemoved("127.0.0.1")
        AndroidSystem.runUntil(1_000) // the history is written in the background
        AndroidSystem.dialog(main)!!.dismiss()
        val again = openConnectDialog().findViewById<AutoCompleteTextView>(R.id.etIpAddress)
        assertTrue(runUntil(2_000) { again.adapter != null })
        assertEquals(emptyList<String>(), (again.adapter as AutocompleteAdapter).objects)
        AndroidSystem.dialog(main)!!.dismiss()

        // the device drops off; a fresh server start reconnects the saved address (the pref is on by default)
        AdbServerForTests.disconnect(device.serial)
        assertTrue(runUntil { !listed(device.serial) })
        main.sendBroadcast(Intent("action.adb.started").setPackage(main.packageName))
        assertTrue(runUntil(60_000) { listed(device.serial) })
    }

    @Test
    fun pairRefusesAWrongCodeAcceptsTheRightOneThenConnects() {
        main = AndroidSystem.launch()
        openConnectDialog(device.port).findViewById<View>(R.id.butPair).performClick()
        assertTrue(runUntil { AndroidSystem.dialog(main) is PairDialog })
        val pair = AndroidSystem.dialog(main)!!.dialog!!.window!!.decorView
        pair.findViewById<EditText>(R.id.etPort).setText("${device.ports.getValue("pairing")}")
        pair.findViewById<EditText>(R.id.etCode).setText("111111")
        pair.findViewById<View>(R.id.butPair).performClick()
        assertTrue(toasted("Pairing failed: Failed: Wrong password"))
        val paired = File(device.dir, "data/misc/adb/paired_hosts")
        assertTrue(!paired.exists())
        pair.findViewById<EditText>(R.id.etCode).setText("482913")
        assertTrue(runUntil { pair.findViewById<View>(R.id.butPair).isEnabled })
        pair.findViewById<View>(R.id.butPair).performClick()
        assertTrue(toasted("Successfully paired to 127.0.0.1:${device.ports.getValue("pairing")}"))
        assertTrue(paired.readText().isNotBlank())
        assertTrue(runUntil { AndroidSystem.dialog(main) == null })
        connectTo(device.port)
        assertTrue(runUntil(60_000) { listed(device.serial) })
    }

    @Test
    fun scanFindsTheDeviceOnThisMachine() {
        main = AndroidSystem.launch()
        openConnectDialog(device.port).findViewById<View>(R.id.butSearch).performClick()
        assertTrue(runUntil(60_000) { listed(device.serial) })
        assertTrue(runUntil { AndroidSystem.broadcasts().any { it.action == ScannerService.ACTION_CONNECTED && it.getStringExtra(ScannerService.KEY_CONNECTED) == device.serial } })
    }

    // ---- the forward dialog is Compose: its nodes are found through their semantics and tapped where they are

    private fun composeNodes(): List<Pair<ViewRootForTest, SemanticsNode>> {
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val windows = (listOf(AndroidSystem.dialog(main)!!.dialog!!) + ShadowDialog.getShownDialogs()).distinct().filter { it.isShowing }
        return windows.flatMap { roots(it.window!!.decorView) }.flatMap { r -> all(r.semanticsOwner.unmergedRootSemanticsNode).map { r to it } }
    }

    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.TestTag))

    private fun screen(): List<String> = composeNodes().flatMap { it.second.texts() }

    private fun tap(label: String) {
        check(runUntil(5_000) { composeNodes().any { label in it.second.texts() } }) { "no $label in ${screen()}" }
        val (root, node) = composeNodes().last { label in it.second.texts() }
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        runUntil(300)
    }

    private fun typeInto(index: Int, text: String) {
        val field = composeNodes().map { it.second }.filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        runUntil(300)
    }

    /** The texts of the result dialog alone (what adb answered), then closes it. */
    private fun result(): String {
        val close = main.getString(R.string.but_close)
        check(runUntil { close in screen() }) { "no result dialog in ${screen()}" }
        val nodes = composeNodes()
        val resultDialog = nodes.last { close in it.second.texts() }.first
        return nodes.filter { it.first === resultDialog }.flatMap { it.second.texts() }.joinToString("\n").also { tap(close) }
    }

    /** Closes the result dialog when adb answered something (a blank line shows too). */
    private fun closeResultIfAny() {
        if (runUntil(3_000) { main.getString(R.string.but_close) in screen() }) tap(main.getString(R.string.but_close))
    }

    @Test
    fun forwardAndReverseRunListAndRemoveOnTheDevice() {
        main = AndroidSystem.openWithDevice(device)
        openConnectDialog().findViewById<View>(R.id.butForward).performClick()
        assertTrue(runUntil { AndroidSystem.dialog(main) is ForwardDialog })
        tap(main.getString(R.string.tag_but_bluetooth_forward))
        assertTrue(screen().toString(), screen().containsAll(listOf("tcp:4444", "localabstract:/adb-hub")))

        // forward: a free port here reaches the device's localabstract:/adb-hub
        ServerSocket(0).use { hub ->
            hub.soTimeout = 10_000
            File(device.dir, ".abstract").mkdirs()
            File(device.dir, ".abstract/adb-hub").writeText("${hub.localPort}")
            val local = ServerSocket(0).use { it.localPort }
            typeInto(0, "tcp:$local")
            tap(main.getString(R.string.tag_forward_reverse_exec_button))
            assertTrue(toasted(main.getString(R.string.forwarding)))
            assertTrue(result().contains("$local"))
            Socket("127.0.0.1", local).use { it.getOutputStream().write("hi".toByteArray()); hub.accept().use { c -> assertEquals('h'.code, c.getInputStream().read()) } }
            tap("List current forwards/reverses")
            assertTrue(result().contains("${device.serial} tcp:$local localabstract:/adb-hub"))
            tap(main.getString(R.string.tag_remove_forward_reverse))
            assertTrue(toasted("Removing forward socket connections"))
            closeResultIfAny()
            tap("List current forwards/reverses")
            result().let { assertFalse(it, it.contains("${device.serial} tcp:$local")) }
        }

        // reverse: a free port on the device reaches a port here
        ServerSocket(0).use { here ->
            here.soTimeout = 10_000
            tap(main.getString(R.string.adb_reverse_radio))
            val onDevice = ServerSocket(0).use { it.localPort }
            typeInto(0, "tcp:$onDevice")
            typeInto(1, "tcp:${here.localPort}")
            tap(main.getString(R.string.tag_forward_reverse_exec_button))
            assertTrue(toasted(main.getString(R.string.reversing)))
            closeResultIfAny()
            tap("List current forwards/reverses")
            assertTrue(result().contains("tcp:$onDevice tcp:${here.localPort}"))
            Socket("127.0.0.1", onDevice).use { it.getOutputStream().write("hi".toByteArray()); here.accept().use { c -> assertEquals('h'.code, c.getInputStream().read()) } }
            tap(main.getString(R.string.tag_remove_forward_reverse))
            assertTrue(toasted("Removing reverse socket connections"))
            closeResultIfAny()
            tap("List current forwards/reverses")
            result().let { assertFalse(it, it.contains("host tcp:$onDevice")) }
        }
    }

    /** A reply typed into the pairing notification's input, as the system hands it to the service. */
    private fun reply(service: PairNotificationService, key: String, text: String) {
        val intent = Intent(app, PairNotificationService::class.java).putExtra(key, "hint")
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(key).build()), intent, bundleOf(key to text))
        service.onStartCommand(intent, 0, 1)
        runUntil(200)
    }

    private fun notice(service: PairNotificationService) = shadowOf(service).lastForegroundNotification!!
    private fun asks(service: PairNotificationService) = notice(service).actions?.firstOrNull()?.remoteInputs?.firstOrNull()?.resultKey

    @Test
    fun pairingNotificationAsksStepByStepAndPairs() {
        // created without its start action, whose 15 s mDNS search stays off here
        val service = Robolectric.buildService(PairNotificationService::class.java).create().get()
        val pairPort = "${device.ports.getValue("pairing")}"
        reply(service, PairNotificationService.KEY_PAIRING_IP, "127.0.0.300")
        assertTrue(notice(service).extras.getCharSequence("android.text").toString().startsWith("Invalid IP"))
        reply(service, PairNotificationService.KEY_PAIRING_IP, "127.0.0.1")
        assertEquals(PairNotificationService.KEY_PAIRING_PORT, asks(service))
        reply(service, PairNotificationService.KEY_PAIRING_PORT, "80")
        assertTrue(notice(service).extras.getCharSequence("android.text").toString().startsWith("Invalid Port"))
        reply(service, PairNotificationService.KEY_PAIRING_PORT, pairPort)
        assertEquals(PairNotificationService.KEY_PAIRING_CODE, asks(service))
        val results = { AndroidSystem.broadcasts().filter { it.action == PairNotificationService.ACTION_PAIRING_DATA_FROM_NOTIFICATION }.map { it.getStringExtra(PairNotificationService.KEY_PAIRING_RESULT) } }
        reply(service, PairNotificationService.KEY_PAIRING_CODE, "111111")
        assertTrue(runUntil { results().any { it!!.startsWith("Failed: Wrong password") } })
        reply(service, PairNotificationService.KEY_PAIRING_CODE, "482913")
        assertTrue(runUntil { results().any { it!!.startsWith("Successfully paired to 127.0.0.1:$pairPort") } })
        assertTrue(notice(service).extras.getCharSequence("android.text").toString().contains("Successfully paired"))
    }

    @Test
    fun qrPairingPairsWithTheFoundServiceAndConnects() {
        main = AndroidSystem.launch()
        // the dialog stays started, not resumed: onResume would start its mDNS resolvers
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).create().start().get()
        val dialog = QrCodePairingDialog()
        dialog.show(activity.supportFragmentManager)
        activity.supportFragmentManager.executePendingTransactions()
        val qrDevice = DeviceStandIn.start(null, "--pair-port", "0", "--pair-code", dialog.pass)
        try {
            // what the resolvers would have found: the connect service, then the pairing service
            dialog.connectServiceInfo = NsdServiceInfo().apply { host = InetAddress.getByName("127.0.0.1"); port = qrDevice.port }
            val pairService = NsdServiceInfo().apply { host = InetAddress.getByName("127.0.0.1"); port = qrDevice.ports.getValue("pairing") }
            dialog.lifecycleScope.launch(Dispatchers.IO) { handlePairService(dialog, pairService) }
            assertTrue(toasted("Connection successful"))
            assertTrue(File(qrDevice.dir, "data/misc/adb/paired_hosts").readText().isNotBlank())
            assertTrue(runUntil(60_000) { listed(qrDevice.serial) })
            assertTrue(!dialog.isAdded)
        } finally {
            qrDevice.stop()
        }
    }
}
