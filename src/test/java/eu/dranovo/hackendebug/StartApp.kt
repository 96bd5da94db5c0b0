package eu.dranovo.hackendebug

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import eu.dranovo.hackendebug.adb.AdbServerService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "Start"), not part of the normal test run:
 *
 *     mvn -q test -Dtest=StartApp [-Dstart.device=true | -Dstart.usb=adb|fastboot] [-Dstart.tab=N]
 *
 * Opens the app under Robolectric as its launcher icon does, lets it run with [AndroidSystem] playing
 * the system, connects to the device stand-in when start.device is set, or plugs it in over USB in
 * adb or fastboot mode (and picks it in the device list) when start.usb is set, selects tab N when
 * start.tab is set, then prints the screen's visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class StartApp {
    @Test
    fun start() {
        val usb = System.getProperty("start.usb")
        val device = if (System.getProperty("start.device").toBoolean() || usb != null) DeviceStandIn.start(null, "--fastboot-port", "0") else null
        try {
            val main = AndroidSystem.launch()
            val started = { AndroidSystem.broadcasts().any { it.action == AdbServerService.ACTION_ADB_STARTED } }
            check(AndroidSystem.runUntil(30_000, started)) { "the adb server did not start" }
            if (usb != null) AndroidSystem.attachUsb(device!!, usb == "fastboot") else device?.let { main.onConnect("127.0.0.1", "${it.port}") }
            val shown = { main.getDevice()?.serial == device?.serial || usb == "fastboot" && main.connectedDevices.any { it.isFastboot } }
            AndroidSystem.runUntil(if (device == null) 3_000 else 30_000) { device != null && shown() }
            // a fastboot device is listed, not selected: picked as the user picks it
            if (usb == "fastboot") main.findViewById<Spinner>(R.id.spin_devices).setSelection(main.connectedDevices.indexOfFirst { it.isFastboot })
            System.getProperty("start.tab")?.let { main.pager.currentItem = it.toInt(); AndroidSystem.runUntil(3_000) }
            val root = main.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // Robolectric draws no frames: two drawn here let what moves on drawing (the pager's scroll) end
            repeat(2) { root.draw(Canvas(shot)); AndroidSystem.runUntil(500) }
            println(visibleTexts(root).joinToString("\n", "---- screen: ${main.pagerAdapter!!.getPageTitle(main.pager.currentItem)}\n"))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: target/start.png")
        } finally {
            device?.stop()
        }
    }

    private fun visibleTexts(v: View): List<String> = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
