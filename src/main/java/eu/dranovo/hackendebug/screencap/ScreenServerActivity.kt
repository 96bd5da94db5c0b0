/*
 * Mirrors the screen of an attached Android device and lets the user drive it by touch and keys.
 * On each resume the activity starts the ScreenServerViewModel stream using resolution and bitrate
 * read from preferences, and it stops the stream on pause. Touches and key presses go to the same
 * activity-scoped view model, scaled by the surface size the renderer reports through
 * surfaceListener. Server errors and failed starts come back as LiveData and lead to a status
 * message, a delayed restart or finishing the activity. Recording writes to MediaStore on Q and
 * later, or to a DCIM file before Q, and the newest recording is then shown as a thumbnail that
 * opens a video player.
 */
package eu.dranovo.hackendebug.screencap

import android.Manifest
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.databinding.ActivityScreenServerBinding
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.needsRestrictedReadStoragePermission
import eu.dranovo.hackendebug.utils.needsRestrictedWriteStoragePermission
import eu.dranovo.hackendebug.utils.registerPermissionLauncher

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.ScreenServerViewModel
import unnamed.ScreenServerViewModelFactory

/**
 * Shows Video from attached android device and allows to interact
 * with device by touch and hardware keys.
 */
class ScreenServerActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate and read by every listener and observer, so none of them may run before
     * onCreate has set it.
     */
    lateinit var binding: ActivityScreenServerBinding

    companion object {
        val TAG = "ScreenServerAct"

        /**
         * Relative path under shared storage: used as RELATIVE_PATH from Q on, and with its
         * "DCIM/" prefix removed as the album folder before Q.
         */
        val VIDEO_DIR = "DCIM/Bugjaeger"
        /**
         * Used both to name recordings and as the LIKE filter when looking up the thumbnail, so
         * renaming it hides earlier recordings from the thumbnail.
         */
        val SCREEN_RECORD_FILE_NAME = "screen_record"
        val THUMB_REQUEST_CODE = 12456
    }

    // used for showing the ui again after the screen is not touched anymore
    private lateinit var showUiDelayedHandler: Handler

    /**
     * Holds the delayed startServer retries posted after a failed start; they are cancelled when
     * the stream status changes and in onPause.
     */
    private lateinit var restartServerHandler: Handler

    /**
     * Read from the launching intent in onCreate and handed to every ScreenServerViewModelFactory,
     * so it must be set before the view model is first created.
     */
    internal var selectedDevice: AndroidDevice? = null

    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null
    private var isRecording = false

    /**
     * Stays -1 until the renderer reports a size, and is passed with every touch so the view model
     * can map view coordinates onto the stream.
     */
    private var surfaceWidth = -1
    private var surfaceHeight = -1

    var firebaseAnalytics: FirebaseAnalytics? = null


    /**
     * Any reported change, true or false, cancels pending restart attempts so a retry cannot start
     * a second server.
     */
    private val videoStreamStartedObserver = Observer<Boolean> {
        Log.d(TAG, "observed server status change: $it")
        restartServerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Callback from the renderer inside camSurfaceView that records the decoder surface and the
     * current drawing size.
     */
    private val surfaceListener = object : ScreenServerRenderer.SurfaceListener {
        override fun onSurfaceCreated(st: SurfaceTexture?, surf: Surface) {
            surface = surf
            texture = st
            Log.d(TAG, "decoder started")
        }

        override fun onSurfaceChanged(width: Int, height: Int) {
            Log.d(TAG, "onSurfaceChanged: $width x $height")

            surfaceWidth = width
            surfaceHeight = height
        }
    }

    /**
     * The three callbacks rerun showRecordedVideoThumb once read access is granted, show the
     * rationale dialog, or show a toast explaining why the permission is needed.
     */
    private val readFilePermissionLauncher =
        registerPermissionLauncher(this, { lifecycleScope.launch { showRecordedVideoThumb() }},
            { showReadThumbsPermissionRationale() },
            { Utils.showLongToast(this, getString(R.string.why_thumbnail_showing_needs_storage_permission)) })


    /**
     * Same pattern for write access: a grant re-enters handleRecording, so the recording starts
     * without a second tap.
     */
    private val videoWriteFilePermissionLauncher =
        registerPermissionLauncher(this, { lifecycleScope.launch { handleRecording() }},
            { showVideoFileWritePermissionRationale() },
            { Utils.showLongToast(this, getString(R.string.why_write_vide_file_needs_storage_permission)) })

    /**
     * Runs for every instance before onCreate; the libraries load in this order before
     * Native.init, and loading an already loaded library again has no effect.
     */
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("adb-sixo")
        System.loadLibrary("bugjaeger")
        Native.init()

    }

    /**
     * Returns one of the fixed bitrate strings, picked by the index stored in preferences.
     */
    private fun getBitrateFromPrefs(): String {
        return try {
            val options = arrayOf("56000",
                    "500000",
                    "1000000",
                    "2000000",
                    "3000000",
                    "4000000",
                    "5000000",
                    "6000000",
                    "7000000",
                    "8000000",
                    "9000000",
                    "10000000"
            )
            // The default index 9 gives "8000000". An index of 0 gives "56000" and 11 gives
            // "10000000". An index of 12, or a stored value that is not an int, throws and falls
            // back to "8000000".
            options[PreferenceProvider.getDefaultSharedPreferences(this)
                .getInt(getString(R.string.pref_key_vid_bitrate), 9)]
        } catch (e: Exception) {
            e.printStackTrace()
            "8000000"
        }
    }

    // returns the directory inside DCIM where videos are stored
    private fun getPublicVideoStorageDir(albumName: String): File {
        // Only used on the pre-Q path; the exception thrown when the folder cannot be created ends
        // that handleRecording call.
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), albumName)
        if (!file.exists() && !file.mkdirs()) {
            throw RuntimeException("Cannot create directory for storing videos")
        }
        return file
    }

    private fun getResolutionFromPrefs(): String {
        try {
            val prefs = PreferenceProvider.getDefaultSharedPreferences(this)
            val availableRes = arrayOf("240", "480", "720", "1080")
            // A stored "720p" becomes "720". With no value stored, the default "1080p" becomes
            // "1080". Any value not in availableRes, such as "1440p", returns "0", and so does any
            // exception.
            val res = prefs.getString(getString(R.string.pref_key_vid_resolution),
                "1080p")
                    .removeSuffix("p")

            return if( res in availableRes)
                res else "0"

        } catch (e: Exception) {
            e.printStackTrace()
            return "0"
        }
    }

    // starts recording into a video file
    internal suspend fun handleRecording() {
        // Without permission this only requests it and returns; the grant callback of
        // videoWriteFilePermissionLauncher calls handleRecording again.
        if (needsRestrictedWriteStoragePermission(this)) {
            videoWriteFilePermissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        } else {
            withContext(Dispatchers.IO) {
                // Seconds since the epoch, used in the file name as screen_record_<seconds>.mp4.
                val createdTime = System.currentTimeMillis() / 1000

                // Resolves the same activity-scoped instance created in onCreate; the factory only
                // matters for the first creation.
                val viewModel: ScreenServerViewModel by viewModels {
                    ScreenServerViewModelFactory(application, selectedDevice)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentResolver = contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Video.Media.DISPLAY_NAME, "${SCREEN_RECORD_FILE_NAME}_${createdTime}.mp4")
                        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                        put(MediaStore.Video.Media.RELATIVE_PATH, VIDEO_DIR)
                    }
                    // If insert returns null, or the descriptor cannot be opened, no recording
                    // starts and nothing is shown to the user.
                    val videoUri =
                        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                    videoUri?.let {
                        Log.d(TAG, "Got uri for dest video file")
                        // Mode "rwt" opens the new entry for reading and writing and truncates it,
                        // and the raw descriptor is handed to the view model.
                        val parcelFileDescriptor = contentResolver.openFileDescriptor(it, "rwt")
                        parcelFileDescriptor?.let {pfd->
                            viewModel.startRecording(pfd.fileDescriptor) {
                                Log.d(TAG, "Target probably rotated while recording...trying to restart recording")
                                lifecycleScope.launch { handleRecording() }
                            }
                        }
                    }
                } else {
                    // Before Q the recording is written straight to a file path instead of through
                    // MediaStore.
                    val videoFile = File(getPublicVideoStorageDir(VIDEO_DIR.removePrefix("${Environment.DIRECTORY_DCIM}/")),
                        "screen_record_${createdTime}.mp4")
                    // The path form of startRecording writes to
                    // DCIM/Bugjaeger/screen_record_<seconds>.mp4.
                    viewModel.startRecording(videoFile.absolutePath) {
                        Log.d(TAG, "Target probably rotated while recording...trying to restart recording")
                        lifecycleScope.launch { handleRecording() }

                    }
                }
            }
        }

    }

    /**
     * Hiding is immediate, and covers the thumbnail too. Showing waits 1500 ms and fades in only
     * the keyboard and recording buttons; the thumbnail reappears only if showRecordedVideoThumb
     * finds a recording.
     */
    private fun setUiVisible(visible: Boolean) {
        if (!visible) {
            binding.ibKeyboard.visibility = View.GONE
            binding.ibRecording.visibility = View.GONE
            binding.ibThumb.visibility = View.GONE
        } else {
            // Drops any pending show, so each finger lift restarts the 1.5 s delay instead of
            // stacking fade-ins.
            showUiDelayedHandler.removeCallbacksAndMessages(null)
            showUiDelayedHandler.postDelayed({
                binding.ibKeyboard.alpha = 0f
                binding.ibRecording.alpha = 0f

                binding.ibKeyboard
                    .animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .start()
                binding.ibRecording
                    .animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .start()

                binding.ibKeyboard.visibility = View.VISIBLE
                binding.ibRecording.visibility = View.VISIBLE
                lifecycleScope.launchWhenCreated { showRecordedVideoThumb() }
            }, 1500)
        }
    }

    /**
     * Shown when the read permission needs an explanation; OK asks for the permission again, which
     * leads back to the readFilePermissionLauncher callbacks.
     */
    private fun showReadThumbsPermissionRationale() {
        AlertDialog.Builder(this)
            .setTitle("Why additional permissions?")
            .setMessage(R.string.why_thumbnail_showing_needs_storage_permission)
            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                readFilePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            }
            .create()
            .show()
    }


    /**
     * Finds the most recently added video whose name matches SCREEN_RECORD_FILE_NAME and shows a
     * frame of it on ibThumb. If nothing matches, the thumbnail is left unchanged. Without read
     * permission it only requests it.
     */
    internal suspend fun showRecordedVideoThumb() {
        if (needsRestrictedReadStoragePermission(this)) {
            try {
                readFilePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            } catch (e: Exception) {
                logException(e)
                Toast.makeText(this, getString(R.string.err_cannot_request_storage_permission), Toast.LENGTH_LONG)
                    .show()
            }

        } else {
            withContext(Dispatchers.IO) {
                val collection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    else
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                // The pattern is %screen_record%, and "_" is a single-character LIKE wildcard, so
                // names such as "screenXrecord" match as well. Sorting by DATE_ADDED DESC puts the
                // newest row first.
                contentResolver.query(
                    collection,
                    null,
                    "${MediaStore.Video.Media.DISPLAY_NAME} like ?",
                    arrayOf("%${SCREEN_RECORD_FILE_NAME}%"),
                    "${MediaStore.Video.Media.DATE_ADDED} DESC"
                ).use { cursor ->
                    if (cursor != null && cursor.count >= 1) {
                        // Moves from before the first row onto the newest match.
                        cursor.moveToNext()
                        val idColumn: Int = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                        val movieDataUri: Uri =
                            ContentUris.withAppendedId(collection, cursor.getLong(idColumn))

                        try {
                            val mmr = MediaMetadataRetriever()
                            // The finally block releases the retriever even when setDataSource
                            // throws; that exception then reaches the outer catch and only gets
                            // logged.
                            val thumb: Bitmap? = try {
                                mmr.setDataSource(this@ScreenServerActivity, movieDataUri)
                                // The time is in microseconds, so this asks for the sync frame
                                // closest to 1 ms into the video.
                                mmr.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            } finally {
                                mmr.release()
                            }

                            binding.ibThumb?.let {
                                // The query runs on the IO dispatcher, so view updates switch to
                                // Main.
                                withContext(Dispatchers.Main) {
                                    it.setImageBitmap(thumb)
                                    it.alpha = 0f
                                    it.animate()
                                        .alpha(1f)
                                        .setDuration(1000)
                                        .start()
                                    it.visibility = View.VISIBLE
                                    // Opens the recording in any app that handles video/mp4
                                    // content URIs; if no app can, the exception is only printed.
                                    it.setOnClickListener {
                                        try {
                                            val playVideoIntent = Intent(Intent.ACTION_VIEW, movieDataUri)
                                            playVideoIntent.setDataAndType(movieDataUri, "video/mp4")
                                            startActivityForResult(playVideoIntent, THUMB_REQUEST_CODE)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Could not load thumb for ")
                            e.printStackTrace()
                        }
                    }
                }
            }

        }
    }

    /**
     * Explains the write permission; OK re-requests it, and a grant re-enters handleRecording
     * through videoWriteFilePermissionLauncher.
     */
    private fun showVideoFileWritePermissionRationale() {
        AlertDialog.Builder(this)
            .setTitle("Why additional permissions?")
            .setMessage(R.string.why_write_vide_file_needs_storage_permission)
            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                videoWriteFilePermissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
            .create()
            .show()
    }

    // starts the server with the resolution and bitrate from the preferences
    private fun startServer(server: ScreenServerViewModel) {
        // Called from onResume and from delayed retries, so preference changes take effect on the
        // next start.
        val resolution = getResolutionFromPrefs()
        val bitrate = getBitrateFromPrefs()
        Log.d(TAG, "starting server with resolution=$resolution and bitrate=$bitrate")
        server.start(
            resolution,
            bitrate,
        )
    }


    /**
     * Returns null when the retriever fails, since every exception is caught here, and it uses the
     * same frame choice as showRecordedVideoThumb.
     */
    @Throws(IOException::class)
    fun getThumbVideo(context: Context?, videoUri: Uri): Bitmap? {
        var retriever: MediaMetadataRetriever? = null
        var bitmap: Bitmap? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, videoUri)
            bitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever?.release()
        }
        return bitmap
    }


    /**
     * Collection is switched on only for devices that Analytics.isTestDevice rejects; on any
     * failure firebaseAnalytics stays null.
     */
    fun initAnalytics() {
        try {
            if (!Analytics.isTestDevice(this)) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this).also {
                    it?.setAnalyticsCollectionEnabled(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both handlers run on the main thread and must exist before any observer or touch
        // listener below posts to them.
        showUiDelayedHandler = Handler(mainLooper)
        restartServerHandler = Handler(mainLooper)

        // May be null if the extra is missing; null is then passed on to the factory.
        selectedDevice = intent.getParcelableExtra("key.android.device")

        binding = ActivityScreenServerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val viewModel: ScreenServerViewModel by viewModels {
            ScreenServerViewModelFactory(application, selectedDevice)
        }

        // Blank errors are ignored. Any other error shows tvStatus for 5 s, and its text is
        // replaced only when it does not mention a NullPointerException. After the delay,
        // ERROR_134_ABORT calls start() with no arguments, other errors finish the activity, and
        // NullPointerException errors only clear the status.
        viewModel.onError.observe(this) { error ->
            if (error.isNotBlank()) {
                Log.e(TAG, "got error ${error}")
                binding.tvStatus.visibility = View.VISIBLE
                // errors mentioning a NullPointerException are not shown
                if(!error.lowercase().contains("nullpointerexception")) {
                    binding.tvStatus.text = error
                }
                // stop the server on an abort error, it gets started again below
                if(error == ScreenServerViewModel.ERROR_134_ABORT) {
                    viewModel.stop()
                }
                Handler(mainLooper).postDelayed({
                    binding.tvStatus.visibility = View.GONE
                    binding.tvStatus.text = ""
                    if(!error.lowercase().contains("nullpointerexception")) {
                        if(error == ScreenServerViewModel.ERROR_134_ABORT){
                            viewModel.start()
                        } else {
                            this@ScreenServerActivity.finish()
                        }
                    }
                }, 5000)

            }
        }

        // Each failure posts its own retry after 2 s; the retries are cancelled by a stream status
        // change or by onPause.
        viewModel.serverFailedToStart.observe(this) { failed ->
            if (failed) {
                restartServerHandler.postDelayed({ startServer(viewModel) }, 2000)

            }
        }

        viewModel.videoStreamStarted.observe(this, videoStreamStartedObserver)

        // When recording turns off the thumbnail is reloaded here; a stop from the button also
        // reloads it from the click handler, so it can load twice.
        viewModel.isRecordingVideo.observe(this) { recording ->
            binding.ibRecording.also {
                if (recording) {
                    it.setImageDrawable(resources.getDrawable(R.drawable.stop_recording, null))
                } else {
                    it.setImageDrawable(resources.getDrawable(R.drawable.start_recording, null))
                    lifecycleScope.launch { showRecordedVideoThumb() }
                }
            }
        }

        binding.camSurfaceView.setSurfaceListener(surfaceListener)
        // Returning true consumes the whole gesture so that MOVE and UP events keep arriving. DOWN
        // hides the buttons and UP schedules them to return.
        binding.camSurfaceView.setOnTouchListener { v, event ->
            viewModel.sendTouch(event, surfaceWidth, surfaceHeight, v.left, v.top)
            if (event.action == MotionEvent.ACTION_UP)
                setUiVisible(true)
            else if (event.action == MotionEvent.ACTION_DOWN)
                setUiVisible(false)

            true
        }

        // If ibKeyboard is pressed toggle the input method manager such that the keyboard is revealed
        binding.ibKeyboard.setOnClickListener {
            // SHOW_FORCED keeps the keyboard open; the keys typed on it arrive through onKeyDown
            // and are forwarded to the device.
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        binding.ibRecording.setOnClickListener {
            // A null value counts as not recording, so the first tap starts a recording.
            if (viewModel.isRecordingVideo.value == true) {
                viewModel.stopRecording()
                lifecycleScope.launch { showRecordedVideoThumb() }
            } else {
                lifecycleScope.launch { handleRecording() }

            }
            isRecording = !isRecording
        }

        initAnalytics()
    }

    /**
     * Every key-down that comes with an event is sent to the device and then also handled locally
     * by super, so Back reaches the device and still closes the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            val viewModel: ScreenServerViewModel by viewModels {
                ScreenServerViewModelFactory(application, selectedDevice)
            }
            viewModel.sendKeycode(event.keyCode)
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops streaming and cancels pending restarts while hidden, which pairs with the fresh
     * startServer call in onResume.
     */
    override fun onPause() {
        super.onPause()
        AdbServerService.tryNotifyAppPaused(this)

        val viewModel: ScreenServerViewModel by viewModels {
            ScreenServerViewModelFactory(application, selectedDevice)
        }
        viewModel.stop()

        restartServerHandler.removeCallbacksAndMessages(null)

        binding.camSurfaceView.onPause()
    }

    /**
     * Restarts the stream each time the activity becomes visible and hands the view model to the
     * surface view's renderer.
     */
    override fun onResume() {
        super.onResume()
        AdbServerService.tryNotifyAppResumed(this)

        val viewModel: ScreenServerViewModel by viewModels {
            ScreenServerViewModelFactory(application, selectedDevice)
        }

        startServer(viewModel)

        binding.camSurfaceView.onResume(viewModel)
        lifecycleScope.launch { showRecordedVideoThumb() } // need to be within a lifecycle scope

    }

}
