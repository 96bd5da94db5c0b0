package eu.dranovo.hackendebug.screencap

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.atomic.AtomicInteger

/** The Screencap tab through MainActivity with the device stand-in as the other device. */
@RunWith(RobolectricTestRunner::class)
class ScreencapTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AdbServerForTests.start()
        AndroidSystem.forgetFileProviderRoots()
        device = DeviceStandIn.start()
    }

    @After
    fun tearDown() = device.stop()

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }

    @Test
    fun fabTakesAScreenshotListedNewestFirst_thatOpensSharesFiltersAndIsDeletedAfterConfirming() {
        File(device.dir, "data/system/display").appendText("color=3366cc\n")
        val older = File(app.cacheDir, "screenshots/screenshot_1000.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", older)
        older.setLastModified(1000)
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.SCREENCAP)
        val list = main.findViewById<RecyclerView>(R.id.rv_screencap_list)
        assertTrue(runUntil { names(list) == listOf("screenshot_1000.png") })

        main.findViewById<View>(R.id.fab_but).performClick()
        assertTrue("${names(list)}", runUntil { names(list).size == 2 && names(list)[0].startsWith("screenshot_") && names(list)[1] == "screenshot_1000.png" && names(list)[0] != names(list)[1] })
        val shot = File(app.cacheDir, "screenshots/${names(list)[0]}")
        val image = ImageIO.read(shot)
        assertEquals(listOf(1080, 2400, 0x3366cc), listOf(image.width, image.height, image.getRGB(5, 5) and 0xffffff))
        assertTrue(!File(device.dir, "data/local/tmp/bugjaeger_screenshot.png").exists())

        rows(list)[0].findViewById<View>(R.id.iv_image).performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "image/*"), listOf(view.action, view.type))
        assertTrue(view.data.toString().endsWith(shot.name))
        rows(list)[0].findViewById<View>(R.id.ib_share).performClick()
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(shot.name))

        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("_1000", true)
        assertTrue(runUntil { names(list) == listOf("screenshot_1000.png") })
        search.setQuery("", true)
        assertTrue(runUntil { names(list) == listOf(shot.name, "screenshot_1000.png") })

        rows(list)[0].findViewById<View>(R.id.ib_remove).performClick()
        val confirm = { main.supportFragmentManager.fragments.filterIsInstance<ConfirmationDialog>().lastOrNull { it.dialog?.isShowing == true } }
        assertTrue(runUntil { confirm() != null })
        confirm()!!.dialog!!.findViewById<View>(R.id.but_yes).performClick()
        assertTrue(runUntil { names(list) == listOf("screenshot_1000.png") })
        assertTrue(!shot.exists())
    }

    private fun log() = File(device.dir, "data/screen/control.log").let { if (it.isFile) it.readText() else "" }

    /** Opens the mirroring screen from the Screencap menu; the surface the system gives it starts the session. */
    private fun startMirroring(): Pair<ScreenMirrorActivity, () -> Unit> {
        // a 16x16 grey H.264 stream: SPS, PPS, an IDR frame and a P frame
        File(device.dir, "data/screen").mkdirs()
        File(device.dir, "data/screen/stream.h264").writeBytes(SAMPLE_H264.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        main = AndroidSystem.openWithDevice(device, MainActivity.FragmentIndices.SCREENCAP)
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_videocap, 0)
        val controller = Robolectric.buildActivity(ScreenMirrorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // the system's part: the surface is created (Robolectric's holder has none to give), and destroyed at the end
        val fake = shadowOf(controller.get().surfaceView).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake { override fun getSurface() = Surface(SurfaceTexture(0)) }
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return controller.get() to {
            fake.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun videoMenuItemMirrorsTheScreen_samplesReachTheRendererAndATouchReachesTheDevice() {
        val (mirror, end) = startMirroring()
        val samples = AtomicInteger()
        val toRenderer = mirror.targetConnection.onNextVideoSample!!
        mirror.targetConnection.onNextVideoSample = { samples.incrementAndGet(); toRenderer(it) }

        // max_size 1080 (the default setting) scales the 1080x2400 display to 488x1080
        assertTrue(runUntil(30_000) { mirror.videoWidth == 488 && mirror.videoHeight == 1080 && samples.get() >= 3 })
        assertTrue(ShadowLog.getLogsForTag(mirror.TAG).any { it.msg == "Received device info: Pixel 7 - 488x1080" })
        runUntil(300)
        val surface = mirror.surfaceView
        assertEquals(surface.width * 1080 / 488.0, surface.height.toDouble(), 3.0)

        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.width / 2f, surface.height / 2f, 0))
        assertTrue(runUntil { "touch" in log() })
        assertEquals("touch action=0 pointer=0 x=244 y=540 screen=488x1080 pressure=65535 action_button=0 buttons=0", log().lines().first())
        end()
    }

    @Test
    fun recordButtonWritesTheStreamIntoAMediaStoreVideo_andItsIconFollowsTheState() {
        Robolectric.setupContentProvider(MediaStoreForTests::class.java, MediaStore.AUTHORITY)
        val (mirror, end) = startMirroring()
        assertTrue(runUntil(30_000) { mirror.initialVideoFormat != null })
        mirror.butRecord.performClick()
        assertTrue(runUntil { mirror.butRecord.drawable === mirror.stopRecordingDrawable && "recorder_started" in log() })
        val video = File(app.cacheDir, "media/DCIM/bugjaeger")
        val idr = SAMPLE_H264.substring(SAMPLE_H264.indexOf("0000000165")).substringBefore("00000001419a")
        assertTrue(runUntil { video.listFiles()?.singleOrNull()?.readBytes()?.joinToString("") { "%02x".format(it) }?.contains(idr) == true })
        assertTrue(video.listFiles()!!.single().name.matches(Regex("bugjaeger_screen_record_\\d+\\.mp4")))
        mirror.butRecord.performClick()
        assertTrue(runUntil { mirror.butRecord.drawable === mirror.startRecordingDrawable })
        end()
    }

    @Test
    fun recordScreensThumbnailPlaysTheNewestRecording() {
        // as on a device, DCIM is in the external storage (Robolectric keeps the public folders apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ScreenCapRecordFragment.VID_DEST_DIR).apply { mkdirs() }
        File(dir, "older.mp4").apply { writeBytes(byteArrayOf(1)); setLastModified(System.currentTimeMillis() - 60_000) }
        val newest = File(dir, "newest.mp4").apply { writeBytes(byteArrayOf(2, 3)) }
        val controller = Robolectric.buildActivity(ScreenCapActivity::class.java).setup()
        val play = try {
            assertTrue(controller.get().findViewById<View>(R.id.ibThumb).performClick())
            shadowOf(controller.get()).nextStartedActivityForResult.intent
        } finally {
            controller.pause().stop().destroy() // the screen's timer and stream end with it
        }
        assertEquals(Intent.ACTION_VIEW to "video/mp4", play.action to play.type)
        // the player reads it through the app's provider, with the read grant
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val shown = app.contentResolver.query(play.data!!, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) to it.getLong(1) }
        assertEquals(newest.name to newest.length(), shown)
    }

    /** The system's MediaStore, as far as the recorder uses it: an item is a file under the app's cache folder. */
    class MediaStoreForTests : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, "media/${uri.lastPathSegment}")
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val item = uri.buildUpon().appendPath("${values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}").build()
            file(item).apply { parentFile!!.mkdirs() }.createNewFile()
            return item
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    companion object {
        const val SAMPLE_H264 = "000000016742c00ada790000000168ce3c8000000001658884a27800000001419a2294"
    }
}
