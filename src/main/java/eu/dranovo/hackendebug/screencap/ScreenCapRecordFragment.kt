/*
 * Shows a device's screen stream in a ScreencapSurfaceView, records that view to MP4 files in a
 * DCIM subfolder, and turns taps and flings on it into points on the target screen. onViewCreated
 * wires the record button, the thumbnail button, the tap checkbox and a gesture detector. onResume
 * passes the device from the arguments to the view and starts a five-second timer that posts
 * TargetCheckRunnable to the UI thread. onPause cancels that timer and stops any running
 * recording. Storage-permission checks come before the file work. Touch mapping waits on
 * targetSize, which only GetTargetSizeTask sets.
 */
package eu.dranovo.hackendebug.screencap

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.Utils

import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.Timer

import kotlin.concurrent.timerTask

class ScreenCapRecordFragment : Fragment() {

    @Volatile
    var device: AndroidDevice? = null
    lateinit var fis: FileInputStream
    private lateinit var ibRecord: ImageButton
    private var surface: Surface? = null
    /**
     * Kept in step with the record button: each place that flips it also swaps the start/stop
     * drawable, so the icon matches the state.
     */
    var isRecording = false
    /**
     * The last file given to startRecording; the stop branch of the record button passes it to
     * loadToGallery.
     */
    private var recordingFile: File? = null
    private var texture: SurfaceTexture? = null
    lateinit var decoder: MediaCodec
    lateinit var pipe: Array<ParcelFileDescriptor>
    private lateinit var butThumb: ImageButton
    /**
     * -1 until onAttach reads the video preferences. startRecording reads them again, and
     * getTargetCoord uses them as the video size.
     */
    private var videoWidth: Int = -1
    private var videoHeight: Int = -1
    private var detector: GestureDetectorCompat? = null
    /**
     * Null until a GetTargetSizeTask finishes; tap and fling mapping is skipped while it is null.
     */
    private var targetSize: Size? = null
    private var targetOrientationCheckTimer: Timer? = null
    var getTargetSizeTask: GetTargetSizeTask? = null
    private var performTouchTask: PerformTouchTask? = null
    private var performSwipeTask: PerformSwipeTask? = null

    /**
     * Registered with the surface view in onViewCreated; it keeps the Surface and SurfaceTexture
     * that the renderer hands over.
     */
    private val surfaceListener = object: ScreencapRenderer.SurfaceListener {
        override fun onSurfaceCreated(surfaceTexture: SurfaceTexture, s: Surface) {
            surface = s
            texture = surfaceTexture
            Log.d(TAG, "decoder started")
        }

        override fun onSurfaceChanged(width: Int, height: Int) {
            Log.d(TAG, "Surface Changed in ScreenCapRecordFragment: $width x $height")
        }
    }

    /**
     * Returns DCIM/albumName. An existing folder is returned as is, a missing one is created, and
     * a failed mkdirs throws; onResume catches that throw in its try block.
     */
    private fun getPublicVideoStorageDir(albumName: String): File {
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), albumName)
        if (!file.exists() && !file.mkdirs()) {
            throw RuntimeException("Cannot create directory for storing videos")
        }
        return file
    }

    /**
     * Has the media scanner index both the video and the album folder so gallery apps list it;
     * without storage permission it only logs.
     */
    fun loadToGallery(file: File) {
        if (Utils.needsStoragePermission(context)) {
            Log.d(TAG, "Cannot load to gallery!! No storage perm")
        } else
            MediaScannerConnection.scanFile(context?.applicationContext, arrayOf(file.absolutePath, getPublicVideoStorageDir(VID_DEST_DIR).absolutePath), null , null)
    }

    /**
     * Reads the preferred video size early, so getTargetCoord has real values before any recording
     * starts.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val (prefWidth, prefHeight) = ScreencapRenderer.getVideoPrefs(context)
        videoWidth = prefWidth
        videoHeight = prefHeight
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_screencaprecord, container, false)

    /**
     * Cancelling the timer stops further TargetCheckRunnable posts while paused; onResume creates
     * a new one.
     */
    override fun onPause() {
        super.onPause()
        targetOrientationCheckTimer?.cancel()
        targetOrientationCheckTimer = null

        try {
            // The flag and the icon are reset before stopRecording, so the fragment counts as not
            // recording even if the stop throws, and the view's onPause still runs after the
            // catch.
            if (isRecording) {
                isRecording = false
                ibRecord.setImageDrawable(resources.getDrawable(R.drawable.start_recording, null))
                requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView)?.stopRecording()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        when (requestCode) {

            // On grant this starts a recording when none is running; for example, 1234567 epoch
            // seconds gives the name VID_NAME followed by 1234567.mp4. playLastRecording asks with
            // the same code, so a grant after a thumbnail tap starts a recording, not playback.
            CODE_STORAGE_PERM -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (!isRecording) {
                        val sec = System.currentTimeMillis() / 1000
                        startRecording(File(getPublicVideoStorageDir(VID_DEST_DIR), "${VID_NAME}$sec.mp4"), MediaRecorder.OutputFormat.MPEG_4)
                        ibRecord.setImageDrawable(resources.getDrawable(R.drawable.stop_recording, null))
                        isRecording = true
                    }
                } else {
                    Utils.showLongToast(context, context?.getString(R.string.no_pull_storage_permission))
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        device=arguments?.getParcelable("key.android.device")
        val realSize = android.graphics.Point()
        // getRealSize gives the full display size, system bars included, and that size goes to the
        // view along with the device.
        activity?.windowManager?.defaultDisplay?.getRealSize(realSize)
        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).onResume(device, realSize.x, realSize.y)

        try {
            // The || stops before listFiles when permission is missing. Otherwise an empty folder
            // hides the thumbnail button, and any throw from here is logged.
            if (Utils.needsStoragePermission(context) || getPublicVideoStorageDir(VID_DEST_DIR).listFiles().isEmpty()) {
                butThumb.visibility = View.GONE
            } else {
                showLatestThumb()
            }

        } catch (e: Exception) {
            logException(e)
        }

        // schedule task to wake and handle orientation change requirements
        targetOrientationCheckTimer = Timer()
        // A delay of 0 runs the first check at once, then every 5000 ms on the timer thread; the
        // runnable is pushed to the UI thread because it reads views.
        targetOrientationCheckTimer?.scheduleAtFixedRate(timerTask {
            activity?.runOnUiThread(TargetCheckRunnable(this@ScreenCapRecordFragment))
        }, 0, 5000L)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).setSurfaceListener(surfaceListener)
        ibRecord = view.findViewById(R.id.ibRecording) as ImageButton
        ibRecord.setOnClickListener {
            // Without permission a click only asks for it; onRequestPermissionsResult then starts
            // the recording.
            if (Utils.needsStoragePermission(context)) {
                Utils.requestStoragePermission(this@ScreenCapRecordFragment, CODE_STORAGE_PERM)
            } else {
                // The name is built on every click, but only the start branch uses it; the stop
                // branch relies on recordingFile.
                val sec = System.currentTimeMillis() / 1000
                val file = File(getPublicVideoStorageDir(VID_DEST_DIR), "${VID_NAME}$sec.mp4")

                if (!isRecording) {

                    startRecording(file, MediaRecorder.OutputFormat.MPEG_4)
                    ibRecord.setImageDrawable(resources.getDrawable(R.drawable.stop_recording, null))

                    isRecording = true
                } else {
                    requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).stopRecording()
                    // Runs after stopRecording, so the file with the newest lastModified is the
                    // one just finished.
                    showLatestThumb()

                    // load it to gallery
                    recordingFile?.let { loadToGallery(it) }

                    ibRecord.setImageDrawable(resources.getDrawable(R.drawable.start_recording, null))
                    isRecording = false
                }

            }
        }

        butThumb = view.findViewById(R.id.ibThumb) as ImageButton
        butThumb.setOnClickListener {
            playLastRecording()
        }

        // Checking the box hides both buttons and fetches the target size. Unchecking shows them
        // again but leaves targetSize as it is.
        requireView().findViewById<CheckBox>(R.id.cbTap).setOnCheckedChangeListener {
            compoundButton: CompoundButton, checked: Boolean ->
            val buttVis = if (checked) View.GONE else View.VISIBLE
            butThumb.visibility = buttVis
            ibRecord.visibility = buttVis

            if (checked) {
                // Get target size
                getTargetSizeTask = GetTargetSizeTask(WeakReference(this),
                        arguments?.getParcelable("key.android.device"))
                getTargetSizeTask?.execute()
            }
        }

        // Tap
        detector = GestureDetectorCompat(requireContext(), object : GestureDetector.OnGestureListener {

            override fun onShowPress(motionEvent: MotionEvent?) {
            }

            // With tap mode on and a known size, the touch goes through getTargetCoord into a
            // PerformTouchTask. Otherwise a size fetch starts, even with tap mode off.
            override fun onSingleTapUp(motionEvent: MotionEvent?): Boolean {
                Log.d(TAG, "onSingleTapUp")

                if (requireView().findViewById<CheckBox>(R.id.cbTap).isChecked &&
                        targetSize != null) {
                    val targetCoord = getTargetCoord(targetSize!!,
                            Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height),
                            Size(videoWidth, videoHeight),
                            Point(motionEvent!!.x.toInt(), motionEvent.y.toInt()))

                    // perform the tap
                    performTouchTask = PerformTouchTask(
                            arguments?.getParcelable("key.android.device"), targetCoord)

                    performTouchTask?.execute()

                } else {
                    getTargetSizeTask = GetTargetSizeTask(WeakReference(this@ScreenCapRecordFragment),
                            arguments?.getParcelable("key.android.device"))
                    getTargetSizeTask?.execute()
                }


                return true
            }

            // Returning true claims the gesture; if ACTION_DOWN is not consumed, the view gets no
            // later events, so no tap-up or fling is ever reported.
            override fun onDown(motionEvent: MotionEvent?): Boolean {
                Log.d(TAG, "onDown")
                return true
            }

            // The fling's down event and its last event go through the same mapping as a tap and
            // give start and end points; unlike a tap, a missing size starts no fetch.
            override fun onFling(motionEvent: MotionEvent?, motionEvent1: MotionEvent?, v: Float, v1: Float): Boolean {
                Log.d(TAG, "onFling")

                if (requireView().findViewById<CheckBox>(R.id.cbTap).isChecked &&
                        targetSize != null) {

                    val targetCoord1 = getTargetCoord(targetSize!!,
                            Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height),
                            Size(videoWidth, videoHeight),
                            Point(motionEvent!!.x.toInt(), motionEvent.y.toInt()))
                    val targetCoord2 = getTargetCoord(targetSize!!,
                            Size(requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).width, requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).height),
                            Size(videoWidth, videoHeight),
                            Point(motionEvent1!!.x.toInt(), motionEvent1.y.toInt()))

                    // perform the swipe
                    performSwipeTask = PerformSwipeTask(
                            arguments?.getParcelable("key.android.device"), targetCoord1, targetCoord2)

                    performSwipeTask?.execute()

                }
                return true
            }

            override fun onScroll(motionEvent: MotionEvent?, motionEvent1: MotionEvent?, v: Float, v1: Float): Boolean {
                return true
            }

            override fun onLongPress(motionEvent: MotionEvent?) {
            }
        })

        // Every touch on the surface view goes to the detector; the listener returns false only
        // while the detector is null.
        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).setOnTouchListener({_: View, motionEvent: MotionEvent ->
            detector?.onTouchEvent(motionEvent) ?: false
        })
   }

    /**
     * Sorting ascending by lastModified puts the newest recording last. It is opened in a VIEW
     * intent with read permission granted to the player, and THUMB_REQUEST_CODE tags the result.
     */
    fun playLastRecording() {

        if (Utils.needsStoragePermission(context)) {
            Utils.requestStoragePermission(this@ScreenCapRecordFragment, CODE_STORAGE_PERM)
        } else {
            val list = getPublicVideoStorageDir(VID_DEST_DIR).listFiles().sortedWith(compareBy { it.lastModified() })

            if (list.size > 0) {
                // A content Uri from the app's FileProvider, which the player reads by the grant.
                val uri = Utils.getFileProviderUri(requireContext(), list.last())
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setDataAndType(uri, "video/mp4")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.d(TAG, "mime by extension == ${list.last().extension}")
                startActivityForResult(intent, THUMB_REQUEST_CODE)
            }
        }
    }

    /**
     * Shows a MINI_KIND frame of the newest recording on the thumbnail button and makes the button
     * visible; an empty folder leaves the button unchanged.
     */
    fun showLatestThumb() {

        if (Utils.needsStoragePermission(context)) {
           Log.e(TAG, "No storage permission! Cannot access latest thumb")
        } else {
            val list = getPublicVideoStorageDir(VID_DEST_DIR).listFiles().sortedWith(compareBy { it.lastModified() })

            if (list.size == 0)
                return

            val bitmap = ThumbnailUtils.createVideoThumbnail(list.last().absolutePath,
                    MediaStore.Video.Thumbnails.MINI_KIND)

            requireView().findViewById<ImageButton>(R.id.ibThumb).setImageBitmap(bitmap)
            butThumb.visibility = View.VISIBLE
        }
    }

    /**
     * Portrait swaps the preferred size, so prefs of 1280x720 record at 720x1280 in portrait and
     * at 1280x720 in landscape. The listeners go to initRecorder before startRecording, and
     * recordingFile is set only after startRecording returns.
     */
    fun startRecording(outFile: File, outputFormat: Int) {
        // get current video preference
        val (prefWidth, prefHeight) = ScreencapRenderer.getVideoPrefs(requireContext())
        videoWidth = prefWidth
        videoHeight = prefHeight

        // if we're in portrait mode, swap width & height
        val isPortraitMode = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
        val recordWidth = if (isPortraitMode) prefHeight else prefWidth
        val recordHeight = if (isPortraitMode) prefWidth else prefHeight

        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).initRecorder(outFile, recordWidth, recordHeight, object : MediaRecorder.OnErrorListener {
            override fun onError(mediaRecorder: MediaRecorder, what: Int, extra: Int) {
                Log.d("rr", "mediaRecorder stats error $what")

                // The stop is posted to the main looper, so the view and button change on the UI
                // thread no matter which thread delivers the recorder callback.
                if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED || what == 268435556)
                    Handler(Looper.getMainLooper()).post {
                        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).stopRecording()
                        isRecording = false
                        ibRecord.setImageDrawable(resources.getDrawable(R.drawable.start_recording, null))
                    }
            }
        }, object : MediaRecorder.OnInfoListener {
            override fun onInfo(mediaRecorder: MediaRecorder, what: Int, extra: Int) {
                Log.d("rr", "mediaRecorder stats info $what")
            }
        }, outputFormat)
        requireView().findViewById<ScreencapSurfaceView>(R.id.camSurfaceView).startRecording()
        recordingFile = outFile
    }


    /**
     * onPostExecute writes targetSize only while the fragment is still reachable and its activity
     * is not finishing. The weak reference keeps a pending task from holding the fragment.
     */
    class GetTargetSizeTask(val fragRef: WeakReference<ScreenCapRecordFragment>,
                            val device: AndroidDevice?)
        : AsyncTask<Void, Void, Size>() {

        /**
         * Always returns 1920x1080. Its width is not below its height, so getTargetCoord takes the
         * landscape branch for every size this task delivers.
         */
        private fun getTargetSize(): Size {
            return Size(1920,1080)
        }

        override fun doInBackground(vararg params: Void?): Size? {
            return getTargetSize()
        }

        override fun onPostExecute(result: Size?) {
            super.onPostExecute(result)
            fragRef.get()?.apply {
                activity?.let { activity ->
                    if (activity.isFinishing) {
                        // This return is inside inline lambdas, so it leaves onPostExecute itself
                        // and skips the assignment.
                        return
                    }

                    targetSize = result
                    Log.d(TAG, "found target size: $targetSize")
                }
            }
        }
    }

    class PerformTouchTask(val device: AndroidDevice?,
                           val point: Point)
        : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            return null
        }
    }

    class PerformSwipeTask(val device: AndroidDevice?,
                           val start: Point, val end: Point)
        : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            return null
        }
    }

    companion object {
        private const val TAG = "ScreenCapRecordFragment"

        /**
         * Request codes for the player launch and the permission request; the folder and the name
         * prefix build every recording path.
         */
        val THUMB_REQUEST_CODE = 6667
        val VID_DEST_DIR = "BUGJAEGER_SCREENREC"
        val VID_NAME: String = "bugjeager"
        val CODE_STORAGE_PERM: Int = 6669

        @JvmStatic
        fun getTargetCoord(targetSize: Size,
                           surfaceViewSize: Size,
                           videoSize: Size,
                           touch: Point): Point {

            var targetX: Float
            var targetY: Float
            var offsetX: Float = 0f
            var offsetY: Float = 0f

            val aspectVideo = videoSize.width.toFloat() / videoSize.height
            val aspectTarget = targetSize.width.toFloat() / targetSize.height

            // landscape
            if (targetSize.width >= targetSize.height) {
                Log.d(TAG, "orientation=landscape")

                offsetY = (surfaceViewSize.height.toFloat() - (surfaceViewSize.height / aspectVideo))/2
                offsetX = (surfaceViewSize.width.toFloat() - (surfaceViewSize.width / aspectVideo))/2

                targetX = targetSize.width * ((touch.x.toFloat()-offsetX) / (surfaceViewSize.width - offsetX *2f))
                targetY = targetSize.height * ((touch.y.toFloat()-offsetY) / (surfaceViewSize.height - offsetY *2f))

                Log.d(TAG, "testing calc: offsetY=$offsetY| y=${touch.x}| Hs=${surfaceViewSize.height}| Yt=$targetY| Ht=${targetSize.height}")
            // portrait
            } else {
                Log.d(TAG, "orientation=portrait")

                // Only x gets a margin here: the content width is
                // surfaceWidth·aspectTarget/aspectVideo. Example: target 1080x1920, video
                // 1280x720, surface 1080x1920 give 1080·0.5625/1.778 ≈ 341.7 and offsetX ≈ 369.1,
                // so x = 540 maps to 540, and y passes through 1:1 because offsetY is 0.
                offsetX = (surfaceViewSize.width.toFloat() - (surfaceViewSize.width * aspectTarget * (1f/aspectVideo))) / 2
                offsetY = 0f

                targetX = (touch.x - offsetX) / ((surfaceViewSize.width * aspectTarget * (1f/aspectVideo)) + offsetX - offsetX) * targetSize.width
                targetY = targetSize.height * ((touch.y.toFloat() - offsetY) / (surfaceViewSize.height - offsetY * 2f))

                Log.d(TAG, "testing calc: offsetX=$offsetX| x=${touch.x}| Hs=${surfaceViewSize.height}| Xt=$targetX| Wt=${targetSize.width}")
            }

            Log.d(TAG, "executing tap $targetSize vs $surfaceViewSize vs $touch at ${targetX.toInt()},${targetY.toInt()}aspect=$aspectVideo")

            // toInt truncates toward zero; touches in the margins give negative or out-of-range
            // values, and nothing clamps them.
            return Point(targetX.toInt(), targetY.toInt())

        }
    }
}
