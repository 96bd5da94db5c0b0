/*
 * Helpers that keep an adb server service in the foreground, push and start a screen server on a
 * connected device, and handle files, permissions and stream reads. The foreground helpers share
 * state: startForegroundCompat arms a 30-minute lease in foregroundLeaseRunnables, posted on
 * foregroundLeaseHandler. That lease stays armed until cancelForegroundServiceLease or
 * stopServiceAfterForegroundTimeout removes it. The device side runs in order: launchTargetServer
 * first calls pushServerToDevice, then sends the app_process command line through AdbClient, while
 * adbForward separately finds a free local port. The activity-result helpers return launchers
 * whose callbacks turn picker or permission results into Uri lists or granted, rationale and
 * denied calls.
 */
package eu.dranovo.hackendebug.utils

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Insets
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowInsets
import android.view.WindowMetrics
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import org.apache.commons.compress.utils.FileNameUtils

/**
 * Builds the notification shown while the server runs. Null text or title falls back to string
 * resources. The tap target is customActivityIntent when given, otherwise MainActivity carrying
 * customAction as its action. playSound picks high priority, while silence clears the sound and
 * picks low priority. addSwitchOffButton adds an action that sends
 * AdbServerService.ACTION_QUIT_APP.
 */
fun createServerRunningNotification(
    context: Context,
    contentText: String? = null,
    titleText: String? = null,
    playSound: Boolean = false,
    addSwitchOffButton: Boolean = true,
    customAction: String? = null,
    customActivityIntent: Intent? = null
): Notification {
    // The channel is registered on every build, so callers never have to create CHANNEL_ID first
    // before posting.
    createNotificationChannel(context)

    val intent = customActivityIntent ?: Intent(context, MainActivity::class.java).apply {
        // With no customAction the intent keeps its default action, so the let block leaves it
        // untouched.
        customAction?.let { action = it }
    }
    // The system shares one PendingIntent among requests with the same request code and an equal
    // intent. This one uses 0 and FLAG_IMMUTABLE, so its extras can't be changed later.
    val pendingMainActivity = PendingIntent.getActivity(
        context, 0,
        intent,
        PendingIntent.FLAG_IMMUTABLE
    )

    val mIntentMainActivity = Intent(context, MainActivity::class.java).apply {
        customAction?.let { action = it }
    }

    val pendingMainActivityFromServer = PendingIntent.getActivity(
        context, 0,
        mIntentMainActivity,
        PendingIntent.FLAG_IMMUTABLE
    )

    // Tapping the switch-off action delivers this intent to AdbServerService rather than to an
    // activity.
    val mIntentClose = Intent(context, AdbServerService::class.java).apply {
        action = AdbServerService.ACTION_QUIT_APP
    }

    // A request code distinct from the activity intents keeps this PendingIntent separate.
    // FLAG_UPDATE_CURRENT refreshes an existing match instead of reusing stale extras.
    val pendingClose = PendingIntent.getService(
        context, 1234511,
        mIntentClose,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val descriptionText = contentText ?: context.getString(R.string.notification_server_running_description)
    val title = titleText ?: context.getString(R.string.notification_server_running_title)
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_logo_simplified_notification)
        .setContentTitle(title)
        .setContentText(descriptionText)
        .setContentIntent(pendingMainActivity)
        .setAutoCancel(true)

    // On API 26+ the channel's settings govern sound and importance, so these builder calls mainly
    // matter on older versions.
    if (!playSound) {
        builder.setSound(null)
        builder.priority = NotificationCompat.PRIORITY_LOW
    } else {
        builder.priority = NotificationCompat.PRIORITY_HIGH
    }

    if (addSwitchOffButton) {
        builder.addAction(
            R.drawable.ic_baseline_toggle_off_24,
            context.getString(R.string.but_notification_switch_off),
            pendingClose
        )
    }

    val notification = builder.build()
    return notification
}

/**
 * Pins the intent to this app's package, so only this app's components can resolve it. It changes
 * the passed intent in place and returns nothing.
 */
fun Context.sb(intent: Intent) {
    intent.setPackage(packageName)
}

/**
 * Cancels the server-running notification, then every notification of the app, then the
 * status-changed one. It then removes the foreground state and stops the service. Each stage has
 * its own try, so a failure while cancelling still lets stopSelf run.
 */
fun stopServiceWithNotification(service: Service) {
    try {
        val notificationManager = (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notificationManager.cancel(NOTIFICATION_ID_SERVER_RUNNING)
        notificationManager.cancelAll()
        notificationManager.cancel(NOTIFICATION_ID_STATUS_CHANGED)
        Log.d("util", "Notifications cancelled")
        try {
            // The nested try keeps a stopForeground failure from aborting the rest of the outer
            // block.
            service.stopForeground(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    try {
        // Runs even when the notification manager lookup or cancel calls threw above.
        service.stopSelf()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
/**
 * Extension form for Kotlin callers. The JvmName is needed because it would otherwise compile to
 * the same static signature as the top-level function that takes a Service.
 */
@JvmName("stopServiceWithNotificationExt") fun Service.stopServiceWithNotification() = stopServiceWithNotification(this)

/**
 * On API 29+ the foreground types data sync and connected device are declared; the platform
 * rejects types that the service's manifest entry doesn't list. Every call then re-arms the lease,
 * so the 30-minute timer restarts from the latest start: started at minute 0 and again at minute
 * 10, the lease expires at minute 40.
 */
fun startForegroundCompat(service: Service, notificationId: Int, notification: Notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        service.startForeground(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
    } else {
        service.startForeground(notificationId, notification)
    }
    armForegroundServiceLease(service)
}

/**
 * The lease is cancelled first so its runnable can't act on a service that is already stopping.
 * stopSelf(startId) stops the service only if startId is its most recent start request, as the
 * Service API defines.
 */
fun stopServiceAfterForegroundTimeout(service: Service, startId: Int) {
    cancelForegroundServiceLease(service)
    try {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    service.stopSelf(startId)
}
@JvmName("stopServiceAfterForegroundTimeoutExt") fun Service.stopServiceAfterForegroundTimeout(startId: Int) = stopServiceAfterForegroundTimeout(this, startId)

/**
 * Keeps at most one pending expiry per service by cancelling any old one before posting. On expiry
 * the runnable only drops the foreground state and notification; it doesn't stop the service. The
 * finally block removes the map entry whether or not stopForeground succeeded.
 */
private fun armForegroundServiceLease(service: Service) {
    cancelForegroundServiceLease(service)

    // The runnable captures only this weak reference and the class name. Neither the pending
    // Handler message nor the map value keeps the service alive; a value holding the service would
    // pin its own WeakHashMap key.
    val serviceRef = WeakReference(service)
    val serviceName = service.javaClass.simpleName
    val runnable = Runnable {
        // If the service was already collected the lease has nothing to do.
        val leasedService = serviceRef.get() ?: return@Runnable
        try {
            Log.w(TAG, "Foreground service lease expired for $serviceName")
            leasedService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        } finally {
            foregroundLeaseRunnables.remove(leasedService)
        }
    }

    foregroundLeaseRunnables[service] = runnable
    foregroundLeaseHandler.postDelayed(runnable, FOREGROUND_SERVICE_LEASE_MS)
}

/**
 * Removes the pending expiry both from the map and from the Handler queue. A service with no armed
 * lease is a no-op.
 */
fun cancelForegroundServiceLease(service: Service) {
    foregroundLeaseRunnables.remove(service)?.let {
        foregroundLeaseHandler.removeCallbacks(it)
    }
}

/**
 * Registers the server channel and the tips channel on API 26+. Any failure is logged and sent to
 * Crashlytics instead of thrown, so notification building goes on.
 */
fun createNotificationChannel(context: Context) {
    try {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val descriptionText = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                // Notifications posted to this channel carry no channel sound on API 26+.
                setSound(null, null)
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            // Create Tips & Updates notification channel
            val tipsChannel = NotificationChannel(
                CHANNEL_ID_TIPS,
                "Tips & Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications about new features and usage tips"
            }
            notificationManager.createNotificationChannel(tipsChannel)
        }
    } catch (e: Exception) {
        Log.e(TAG, "createNotificationChannel(): $e")
        e.printStackTrace()
        logException(e)
    }
}

/**
 * Explains why all-files access is needed. The positive button opens the per-app all-files
 * settings screen only on API 30+; on older versions it just dismisses. An exception such as a
 * missing settings activity is printed, not thrown. AlertDialog needs a context that can host a
 * window, such as an Activity.
 */
fun showManageStorageExplanation(context: Context) {
    val dialog = AlertDialog.Builder(context)
        .setMessage(context.getString(R.string.why_need_manage_storage_permission))
        .setTitle(context.getString(R.string.title_why_need_manage_storage_permission))
        .setPositiveButton(context.getString(R.string.but_go_to_permission_settings)) { dialog, id ->
            try {
                val uri: Uri = Uri.parse("package:" + context.packageName)

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            uri
                        )
                    )
                }
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        .create()

    if (!dialog.isShowing) {
        dialog.show()
    }
}

/**
 * Copies the SCREEN_SERVER_NAME asset into the cache directory, overwriting any earlier copy. It
 * then pushes the copy to SCREEN_SERVER_PATH and checks that a listing of /data/local/tmp contains
 * the name. A failed asset or file write throws IOException; a listing without the name, or a null
 * listing, throws RuntimeException.
 */
@Throws(IOException::class)
fun pushServerToDevice(
    context: Context,
    adbClient: AdbClient,
    device: AndroidDevice?
) {
    val tempFile = File(context.cacheDir.absolutePath, SCREEN_SERVER_NAME)
    val inStream = context.assets.open(SCREEN_SERVER_NAME)
    // use closes both streams even when the copy fails part way.
    inStream.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }

    val pushResult = adbClient.execAdbCommand(
        pushResultListener,
        device,
        "push",
        tempFile.absolutePath,
        SCREEN_SERVER_PATH
    )
    // The push exit value is only logged; success is judged by the listing below.
    Log.d(TAG, "server push result=$pushResult")

    val lsResult = adbClient.execAdbCommand(device, "shell", "ls", "/data/local/tmp")
    Log.d(TAG, "lsResult after pushing=$lsResult")
    // Comparing with true treats a null result the same as a listing that lacks the name.
    if (lsResult?.contains(SCREEN_SERVER_NAME) != true) {
        Log.e(TAG, "target server executable not listed")
        throw RuntimeException("Cannot list server after pusshing")
    }
}

private const val TAG: String = "kutil"
/**
 * Shared listener for push output, which it only logs.
 */
val pushResultListener = object : AdbClient.AdbResultListener {
    override fun onAdbResult(result: String?) {
        Log.d(TAG, "push result: $result")
    }
}

/**
 * Tries each port from fromPort to toPort in order, forwarding local tcp:port to the device's
 * abstract socket DEVICE_SOCKET_NAME. It returns the first port whose forward command returns 0.
 * With the defaults that is up to 17 tries: if 27183 fails and 27184 succeeds, it returns 27184.
 * If none succeeds, or fromPort > toPort, it returns -1.
 */
fun adbForward(
    adbClient: AdbClient,
    device: AndroidDevice?,
    fromPort: Int = 27183,
    toPort: Int = 27199
): Int {
    val forwardResultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "reverse result: $result")
        }
    }

    for (port in fromPort..toPort) {
        val localPortDef = "tcp:$port"
        val remoteSocketDef = "localabstract:${DEVICE_SOCKET_NAME}"


        Log.d(TAG, "trying to forward $device on port $port")
        val adbResult = adbClient.execAdbCommand(
            forwardResultListener,
            device,
            "forward",
            localPortDef,
            remoteSocketDef
        )

        if (adbResult == 0) {
            // The forward list is fetched only to log the active forwards.
            val forwardListResult = adbClient.execAdbCommand(device, "forward", "--list")
            Log.d(TAG, "forward result --list: $forwardListResult")

            return port
        }
    }
    return -1
}

/**
 * Pushes the server, then starts SERVER_CLASS through app_process with CLASSPATH set to the pushed
 * file. A fixed first argument is followed by key=value options, with booleans written as the
 * strings true and false. It returns the execAdbCommand result of the launch and throws the push
 * helper's exceptions before anything starts.
 */
@Throws(IOException::class)
fun launchTargetServer(
    context: Context,
    adbClient: AdbClient,
    device: AndroidDevice?,
    tunnelForward: Boolean = true,
    enableAudio: Boolean = false,
    projectScreen: String = "false",
    videoSource: String = "display",
    maxSize: String = "0",
    maxFps: String = "60",
    syncClipboard: Boolean = false,
    audioCodec: AudioCodec = AudioCodec.AAC,
    keepScreenOn: Boolean = true,
    showTouches: Boolean = false,
    powerOn: Boolean = true,
    powerOff: Boolean = false,
    lockVideoOrientation: String? = null,
    cameraSize: String? = null,
    cameraFacing: String? = null
): Int {
    pushServerToDevice(context, adbClient, device)

    // AudioCodec
    val audioCodecParam = "audio_codec=${audioCodec.codec}"


    val launchListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, ">>>>>> bj server: $result");
        }
    }
    val powerOnParam = if(powerOn) "true" else "false"
    val stayAwakeValue = if(keepScreenOn) "true" else "false"
    val clipboardAutosyncValue = if(syncClipboard) "true" else "false"
    val audioValue = if(enableAudio) "true" else "false"

    Log.d(TAG, "xytst launching with $stayAwakeValue")

    // Fixed options first; conditional options are appended after these in the order below.
    var args = mutableListOf<String>(
        "shell",
        "CLASSPATH=$SCREEN_SERVER_PATH",
        "app_process",
        "/",
        SERVER_CLASS,
        "1.17",
        "project_screen=$projectScreen",
        "log_level=debug",
        "max_size=$maxSize",
        "max_fps=$maxFps",
        "tunnel_forward=${tunnelForward.toString()}",
        "control=true",
        "display_id=0",
        "audio=${audioValue}",
        "power_off_on_close=false",
        "clipboard_autosync=${clipboardAutosyncValue}",
        "downsize_on_error=true",
        "cleanup=true",
        "send_device_meta=true",
        "send_frame_meta=true",
        audioCodecParam,
        "video_source=$videoSource",
    )

    // Null optional values are left out of the command line entirely.
    if (lockVideoOrientation != null) {
        args.add("lock_video_orientation=$lockVideoOrientation")
    }

    if (keepScreenOn) {
        args.add("stay_awake=true")
    }

    // Only the camera video source adds a microphone audio source.
    if (videoSource == "camera") {
        args.add("audio_source=mic")
    }

    if (cameraSize != null) {
        args.add("camera_size=$cameraSize")
    }

    if (cameraFacing != null) {
        args.add("camera_facing=$cameraFacing")
    }

    args.add("show_touches=" + if(showTouches) "true" else "false")
    args.add("power_on=" + powerOnParam)
    // With powerOff the list carries power_off_on_close=false from the base list and then true,
    // with the true entry last.
    if (powerOff) {
        args.add("power_off_on_close=true")
    }

    // The list is spread into execAdbCommand's vararg, so each entry stays one argument.
    val launchResult = adbClient.execAdbCommand(
            launchListener,
            device,
            *args.toTypedArray()
        )
    Log.d(TAG, "Launch screen server result = $launchResult")

    return launchResult
}

/**
 * Fits a video into the screen at its aspect ratio and centres it, returning the target Rect.
 * Orientation 90 or 270 swaps the screen sides; any other value is used as 0. Cross-multiplying
 * compares ratios without division. For example, a 1080x1920 screen and a 1920x1080 video give
 * 1920*1920 > 1080*1080, so width 1080, height 607.5 and top 656.25, which yields Rect(0, 656,
 * 1080, 1263).
 */
fun getOptimalRect(
    screenWidth: Int,
    screenHeight: Int,
    videoWidth: Int,
    videoHeight: Int,
    orientation: Int = 0
): Rect {

    val dstScreenWidth =  if (orientation==90 || orientation==270) screenHeight else screenWidth
    val dstScreenHeight = if (orientation==90 || orientation==270) screenWidth else screenHeight

    var left = 0.0f
    var top = 0.0f
    val width: Float
    val height: Float
    if (videoWidth * dstScreenHeight > videoHeight * dstScreenWidth) {
        width = dstScreenWidth.toFloat()
        height = videoHeight * width / videoWidth
        top = (dstScreenHeight - height) / 2
    } else {
        height = dstScreenHeight.toFloat()
        width = videoWidth * height / videoHeight
        left = (dstScreenWidth - width) / 2
    }
    // Edges are truncated to whole pixels, so the rect can be up to one pixel smaller than the
    // float size.
    val rectLeft = left.toInt()
    val rectTop = top.toInt()
    val rectRight = (left + width).toInt()
    val rectBottom = (top + height).toInt()
    val rect = Rect(rectLeft, rectTop, rectRight, rectBottom)
    return rect
}

/**
 * On API 30+ this is the window bounds width minus the left and right system-bar insets, counted
 * even while the bars are hidden. Older versions use the display metrics width, so the two paths
 * can give different values on the same device.
 */
fun getScreenWidth(activity: Activity): Int {
    val width: Int
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
        val insets: Insets = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        width = windowMetrics.bounds.width() - insets.left - insets.right
    } else {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        width = displayMetrics.widthPixels
    }

    return width
}

/**
 * Same scheme as getScreenWidth, but it subtracts the top and bottom system-bar insets from the
 * window height.
 */
fun getScreenHeight(activity: Activity): Int {
    val height: Int
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
        val insets: Insets = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        height = windowMetrics.bounds.height() - insets.top - insets.bottom
    } else {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        height = displayMetrics.heightPixels
    }

    return height
}

/**
 * Values below 1024, including negatives, return as plain bytes, such as "512 B". Otherwise exp is
 * the whole base-1024 logarithm, which picks K to E. For example, 1536 gives exp 1 and 1.5, so
 * "1.5 KB". 5,000,000 gives exp 2 and 4.77, so "4.8 MB". String.format uses the default locale, so
 * the decimal separator can be a comma.
 */
fun bytesToHumanReadable(bytes: Long): String? {
    var bytes = bytes
    var unit = 1024
    if (bytes < unit) return "$bytes B"
    val exp = (ln(bytes.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = ("KMGTPE")[exp - 1] + ""
    return String.format("%.1f %sB", bytes / unit.toDouble().pow(exp.toDouble()), pre)
}

val IP_V4_PATTERN: Regex = Pattern.compile(
    "^((25[0-5]|(2[0-4]|1[0-9]|[1-9]|)[0-9])(\\.(?!$)|$)){4}$"
).toRegex()

fun isValidIpAddress(ipStr: String): Boolean {
    return IP_V4_PATTERN.matches(ipStr)
}



/**
 * Sends the throwable to Crashlytics. An exception thrown by Crashlytics itself is printed, so
 * reporting does not throw to the caller.
 */
fun logException(e: Throwable) {
    try {
        FirebaseCrashlytics.getInstance().recordException(e)
    } catch(ex: Exception) {
        ex.printStackTrace()
    }
}
/**
 * Extension form; the JvmName keeps it apart from the top-level function with the same JVM
 * signature.
 */
@JvmName("logExceptionExt") fun Throwable.logException() = logException(this)

const val CHANNEL_ID = "bugjaeger.channel.id"
const val CHANNEL_ID_TIPS = "bugjaeger.channel.tips"
const val NOTIFICATION_ID_SERVER_RUNNING = 123466
const val NOTIFICATION_ID_STATUS_CHANGED = 112233
/**
 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes per lease.
 */
private const val FOREGROUND_SERVICE_LEASE_MS = 30 * 60 * 1000L
/**
 * The main-looper Handler runs lease expiries on the main thread whichever thread armed them.
 */
private val foregroundLeaseHandler = Handler(Looper.getMainLooper())
/**
 * Synchronized because leases are armed and cancelled from callers' threads and removed by
 * runnables on the main thread. Weak keys let a collected service drop out of the map.
 */
private val foregroundLeaseRunnables: MutableMap<Service, Runnable> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * Returns false when Utils.getPath yields no path; otherwise it reports only whether that file
 * path is readable.
 */
fun canReadUri(context: Context, uri: Uri): Boolean {
    val path = Utils.getPath(context, uri) ?: return false
    return File(path).canRead()
}

/**
 * Recurses into directories and registers each regular file with DownloadManager as a completed,
 * media-scannable download with a notification. Each recursive call has its own try, so one
 * failing child only logs and its siblings still run. An unlistable directory counts as empty.
 */
fun addToDownloads(downloadManager: DownloadManager, file: File) {
    try {
        val mimeType = getMimeType(file)
        Log.d("kutil", "adding for download: ${file.absolutePath} with mime=$mimeType")
        if (file.isDirectory) {
            for (child in file.listFiles() ?: arrayOf<File>()) {
                addToDownloads(downloadManager, child)
            }
            return
        }
        downloadManager.addCompletedDownload(
            file.name,
            file.name,
            true,
            mimeType,
            file.absolutePath,
            file.length(),
            true
        )
    } catch (e: Exception) {
        Log.e("kutils", "addToDownloads(): $e")
    }
}

/**
 * Returns a launcher for ACTION_OPEN_DOCUMENT filtered by type. parseResult reads only the
 * returned data, not resultCode, so the callback gets the picked Uri or null. Like every Activity
 * Result launcher, it must be registered before the activity reaches STARTED.
 */
fun registerFileSearchResult(activity: AppCompatActivity, type: String?, onResult:(Uri?)->Unit):
        ActivityResultLauncher<Unit> {
    return activity.registerForActivityResult(object: ActivityResultContract<Unit, Uri?>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                setType(type)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }) {
        onResult(it)
    }
}

/**
 * Fragment counterpart of the activity picker; it must be registered before the fragment is
 * started.
 */
fun registerFileSearchResult(fragment: Fragment, type: String?, onResult:(Uri?)->Unit, allowMultiple: Boolean = false):
        ActivityResultLauncher<Unit> {
    return fragment.registerForActivityResult(object: ActivityResultContract<Unit, Uri?>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                setType(type)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }) {
        onResult(it)
    }
}

/**
 * Same contract as registerFileSearchResult, but it launches ACTION_GET_CONTENT, so a different
 * set of picker apps can handle it.
 */
fun registerFileSearchResultFallback(activity: AppCompatActivity, type: String?, onResult:(Uri?)->Unit):
        ActivityResultLauncher<Unit> {
    return activity.registerForActivityResult(object: ActivityResultContract<Unit, Uri?>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                setType(type)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }) {
        onResult(it)
    }
}

/**
 * Opens the per-app all-files access settings screen on API 30+. The callback ignores the returned
 * Uri and reads the current grant state instead.
 */
fun registerManageStoragePermissionLauncher(activity: AppCompatActivity, onGranted: ()->Unit, onDenied: ()->Unit):
        ActivityResultLauncher<Unit> {
    return activity.registerForActivityResult(object: ActivityResultContract<Unit, Uri?>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            var intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse(String.format("package:%s", activity.packageName))
                    return intent
                } catch (e: Exception) {
                    // Fall back to the general all-files access settings screen
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    return intent
                }
            }
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }) {
        // The grant is read from Environment.isExternalStorageManager rather than from the
        // settings screen's result.
        if (Environment.isExternalStorageManager()) {
            onGranted()
        } else {
            onDenied()
        }
    }
}

/**
 * Multi-select picker using ACTION_GET_CONTENT and EXTRA_ALLOW_MULTIPLE. The callback always gets
 * a list, which is empty when nothing comes back.
 */
fun registerMultipleFileSearchResult(fragment: Fragment, type: String?, onResult:(ArrayList<Uri>)->Unit):
        ActivityResultLauncher<Unit> {
    return fragment.registerForActivityResult(object: ActivityResultContract<Unit, java.util.ArrayList<Uri>>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                setType(type)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri> {
            val result = ArrayList<Uri>()

            // A single pick may arrive in data and several in clipData. Both are added without
            // removing duplicates, so a Uri present in each appears twice.
            if (intent?.data != null) {
                result.add( intent.data!!)
            }

            if (intent?.clipData != null) {
                for (i in 0 until intent.clipData!!.itemCount) {
                    intent.clipData?.getItemAt(i)?.uri?.let { result.add(it) }
                }
            }

            return result
        }
    }) {
        onResult(it)
    }
}

fun registerMultipleFileSearchResult(fragment: Fragment, types: Array<String>, onResult:(ArrayList<Uri>)->Unit):
        ActivityResultLauncher<Unit> {

    return fragment.registerForActivityResult(object: ActivityResultContract<Unit, java.util.ArrayList<Uri>>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                setType("*/*")
                putExtra(Intent.EXTRA_MIME_TYPES, types)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri> {
            val result = ArrayList<Uri>()

            if (intent?.data != null) {
                result.add( intent.data!!)
            }

            if (intent?.clipData != null) {
                for (i in 0 until intent.clipData!!.itemCount) {
                    intent.clipData?.getItemAt(i)?.uri?.let { result.add(it) }
                }
            }

            return result
        }
    }) {
        onResult(it)
    }
}

/**
 * Asks for several permissions at once. An empty result map is logged and reported, and no
 * callback runs. Otherwise every callback that does run receives the whole map. For example,
 * {CAMERA: true, RECORD_AUDIO: false} leads to the rationale check for RECORD_AUDIO. That check is
 * false after the user chose not to be asked again, which leads to onDenied.
 */
fun registerPermissionLauncher(activity: AppCompatActivity, onGranted: ()->Unit, onNeedsRationale: (permissions: Map<String, Boolean>)->Unit, onDenied: (permissions: Map<String, Boolean>)->Unit):
        ActivityResultLauncher<Array<String>>
                =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            if (permissions.entries.isEmpty()) {
                Log.e("util.kt", "No permission result returned?")
                logException(RuntimeException("No permission result returned in util.kt: registerPermissionLauncher(activity). Should I call onDenied?"))
            } else {
                val permission = permissions.entries.first().key

                for (perm in permissions.entries) {
                    if (!perm.value) {
                        // The rationale check uses the permission that was denied. The loop
                        // stops at the first denial, so onGranted runs only when every
                        // permission was granted.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm.key)) {
                            onNeedsRationale(permissions)
                        } else {
                            onDenied(permissions)
                        }
                        return@registerForActivityResult
                    }
                }
                onGranted()
            }
        }

/**
 * Fragment form with the same rules as the activity version. The rationale check goes through the
 * host activity, which requireActivity demands to be attached.
 */
fun registerPermissionLauncher(fragment: Fragment, onGranted: ()->Unit, onNeedsRationale: (permissions: Map<String, Boolean>)->Unit, onDenied: (permissions: Map<String, Boolean>)->Unit):
            ActivityResultLauncher<Array<String>>
        =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            if (permissions.entries.isEmpty()) {
                Log.e("util.kt", "No permission result returned?")
                logException(RuntimeException("No permission result returned in util.kt: registerPermissionLauncher(fragment...). Should I call onDenied"))
            } else {
                val permission = permissions.entries.first().key

                for (perm in permissions.entries) {
                    if (!perm.value) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), perm.key)) {
                            onNeedsRationale(permissions)
                        } else {
                            onDenied(permissions)
                        }
                        return@registerForActivityResult
                    }
                }
                onGranted()
            }
        }

/**
 * True only on API 33+ when POST_NOTIFICATIONS isn't granted; below 33 there is no such runtime
 * permission, so it returns false.
 */
fun needsNotificationPermission(context: Context): Boolean {
    val result = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    return result
}

/**
 * Helps a file show up in media indexes, and ignores every failure. A null or literal "null" MIME
 * type becomes application/octet-stream. The file is handed to the asynchronous media scanner
 * without a callback, and directories are walked recursively. A pending MediaStore row with its
 * name and type is then tried on the internal, external and external_primary volumes, each in its
 * own try.
 */
fun tryScanFile(context: Context, file: File) {
    try {
        var mime = getMimeType(file) ?: "application/octet-stream"
        mime = if(mime.lowercase(Locale.ROOT) == "null") "application/octet-stream" else mime
        Log.d("kutils", "Trying to scan file ${file.absolutePath} with mime $mime")

        try {
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
        } catch(e: Exception) {}

        // A directory's children are scanned before the directory's own MediaStore rows are
        // inserted.
        if (file.isDirectory()) {
            for (child in file.listFiles() ?: arrayOf<File>()) {
                tryScanFile(context, child)
            }
        }

        val values = ContentValues()
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mime)
        values.put(MediaStore.Images.Media.IS_PENDING, 1)
        val uri: Uri? = MediaStore.Files.getContentUri("internal")
        try {
            context.contentResolver.insert(
                MediaStore.Files.getContentUri("internal"),
                values
            )
        } catch (e: Exception) {
        }

        try {
            context.contentResolver.insert(
                MediaStore.Files.getContentUri("external"),
                values
            )
        } catch (e: Exception) {
        }

        try {
            context.contentResolver.insert(
                MediaStore.Files.getContentUri("external_primary"),
                values
            )
        } catch (e: Exception) {
        }

        Log.d("kutils", "Scanned file ${file.absolutePath}")
    } catch(e: Exception) {
        e.printStackTrace()
    }
}

fun getMimeType(file: File): String? {
    return try {
        if (file.isDirectory()) "vnd.android.document/directory"
        else {
            val mime = MimeTypeMap.getSingleton()
            val ext = file.extension
            if (!ext.isNullOrBlank()) {
                mime.getMimeTypeFromExtension(ext) ?: "*/*"
            } else {
                "*/*"
            }
        }
    } catch(e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Looks only at the name's last extension, without touching the filesystem, so "archive.tar.gz" is
 * looked up as "gz" and a directory path gets no special type.
 */
fun getMimeType(path: String): String? {
    return try {
        val mime = MimeTypeMap.getSingleton()
        val ext = File(path).extension
        if (!ext.isNullOrBlank()) {
            mime.getMimeTypeFromExtension(ext) ?: "*/*"
        } else {
            "*/*"
        }
    } catch(e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Writes each input file as a top-level entry named by its bare file name, overwriting outZipPath.
 * Directories are not walked. Two inputs with the same file name make ZipOutputStream throw a
 * duplicate-entry ZipException, and a failure leaves a partial archive behind.
 */
@Throws(IOException::class)
fun zipFiles(outZipPath: String, inFiles: List<String>) {
    ZipOutputStream(BufferedOutputStream(FileOutputStream(outZipPath))).use { zo ->
        for (path in inFiles) FileInputStream(path).use { input ->
            BufferedInputStream(input).use { origin ->
                val entry = ZipEntry(File(path).name)
                // putNextEntry closes the previous entry, so no explicit closeEntry is needed
                // between files.
                zo.putNextEntry(entry)
                origin.copyTo(zo)
            }

        }
    }
}

/**
 * Copies a content Uri into dest and returns the new file's absolute path. The name starts as a
 * timestamp, then comes from the Uri path, and finally from the DocumentFile name when one exists.
 * Progress broadcasts go out at most every two seconds when asked for. An existing file with the
 * same name is truncated and overwritten.
 */
@Throws(FileNotFoundException::class)
fun copyUri(
    context: Context,
    src: Uri,
    dest: String,
    shouldNotifyAboutProgress: Boolean = false,
    requestCode: String? = null
): String {
    val destDir = File(dest)
    if (!destDir.exists()) {
        destDir.mkdirs()
    }

    var fileName = System.currentTimeMillis().toString()
    try {
        // A path with no extension yields a trailing dot, so "/x/report" becomes "report."; a
        // DocumentFile name replaces it when available.
        fileName = FileNameUtils.getBaseName(src.path) + "." + FileNameUtils.getExtension(src.path)
    } catch(e: Exception) {}

    var documentFileSize = 0L
    // Document file does not have path property
    try {
        val documentFile = DocumentFile.fromSingleUri(context, src)
        if (documentFile != null) {
            // DocumentFile.length is 0 when the size is unknown, and notifyAboutProgress then
            // broadcasts nothing.
            documentFileSize = documentFile.length()
            fileName = documentFile.name ?: fileName
        }
    } catch(e: Exception) {
        e.printStackTrace()
    }

    // Only the last path segment is kept, so the file always lands directly in destDir.
    val destFile = File(destDir, singleFileName(fileName))
    Log.d("util", "Caching $src into ${destFile.absolutePath}")

    destFile.createNewFile()
    var totalRead = 0L
    BufferedOutputStream(FileOutputStream(destFile)).use { bos ->
        BufferedInputStream(context.contentResolver.openInputStream(src)).use { bis ->
            val bufferSize = 64 * 1024
            val buffer = ByteArray(bufferSize)

            var lastNotifiedSizeTs = System.currentTimeMillis()
            while (true) {
                val bytesRead = bis.read(buffer, 0, bufferSize)
                if (bytesRead == -1) break
                bos.write(buffer, 0, bytesRead)
                totalRead += bytesRead

                if (shouldNotifyAboutProgress) {
                    // The first broadcast comes only after more than 2000 ms, and later ones come
                    // at least that far apart.
                    if (System.currentTimeMillis() - lastNotifiedSizeTs > 2000) {
                        lastNotifiedSizeTs = System.currentTimeMillis()
                        notifyAboutProgress(
                            context = context,
                            fileSize = documentFileSize,
                            totalRead = totalRead,
                            requestCode = requestCode
                        )
                    }
                }
            }
        }
    }

    return destFile.absolutePath
}

/**
 * Strips everything up to the last '/'. An empty result, "." or ".." is replaced by the current
 * time in milliseconds. For example, "a/b/c.txt" gives "c.txt", while "dir/.." gives a timestamp.
 */
private fun singleFileName(name: String): String {
    val candidate = name.substringAfterLast('/')
    return if (candidate.isEmpty() || candidate == "." || candidate == "..") {
        System.currentTimeMillis().toString()
    } else {
        candidate
    }
}

fun notifyAboutProgress(
    context: Context,
    fileSize: Long,
    totalRead: Long,
    requestCode: String? = null
) {
    Log.d(FileCacheService.TAG, "notifyAboutProgress: ${fileSize.toFloat()} | ${totalRead.toFloat()}")
    // Nothing is broadcast until at least one byte has been read, nor for an unknown size.
    if (totalRead > 0 && fileSize > 0) {
        // A ratio from 0 to 1: 32 MiB read of 128 MiB gives 0.25, logged as 25%.
        val progress = totalRead.toFloat() / fileSize.toFloat()
        Log.d(FileCacheService.TAG, "copied ${(progress * 100).roundToInt()}% to cache")
        val intent = Intent(ACTION_COPY_TO_CACHE_PROGRESS).apply {
            // An explicit package limits delivery to this app's own receivers.
            setPackage(context.packageName)
            putExtra(
                FileCacheService.KEY_PROGRESS,
                progress
            )
            if (requestCode != null) {
                putExtra(
                    FileCacheService.KEY_REQUEST_CODE,
                    requestCode
                )
            }
        }
        context.sendBroadcast(intent)
    }
}

/**
 * Action string for the progress broadcast; the receivers must filter on this exact value.
 */
const val ACTION_COPY_TO_CACHE_PROGRESS="example.developer.bugjaeger.util.ACTION_COPY_TO_CACHE_PROGRESS"

/**
 * Uses reflection to find PopupMenu's private mPopup field and call setForceShowIcon(true) on it,
 * so menu items show their icons. If the field or method isn't found, the error is printed and the
 * menu works without icons.
 */
fun tryForceShowIcon(menu: PopupMenu) {
    try {
        val fields = menu.javaClass.declaredFields
        for (field in fields) {
            if ("mPopup" == field.name) {
                field.isAccessible = true
                val menuPopupHelper = field[menu]
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon",
                    Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
                break
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Registers through ContextCompat, which requires an explicit exported flag. The default
 * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver.
 */
fun regRec(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int = ContextCompat.RECEIVER_NOT_EXPORTED) {
    ContextCompat.registerReceiver(context, receiver, filter, flags)
}
@JvmName("regRecExt") fun Context.regRec(receiver: BroadcastReceiver, filter: IntentFilter, flags: Int = ContextCompat.RECEIVER_NOT_EXPORTED) = regRec(this, receiver, filter, flags)

/**
 * Unchecked exception that carries only a message.
 */
class CopyToCacheProgressException(_message: String): RuntimeException(_message) {}

/**
 * Shows a dialog whose Settings button opens this app's details screen. A failure to open it is
 * dropped silently, and Cancel only closes the dialog.
 */
fun showNotificationPermissionRationale(context: Context) {
    AlertDialog.Builder(context)
        .setTitle("Notification Permission Required")
        .setMessage(context.getString(R.string.permission_rationale_notifications))
        .setPositiveButton("Settings") { _, _ ->
            try {
                val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = android.net.Uri.parse("package:" + context.packageName)
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * On API 30+ this means lacking all-files access; older versions fall back to the
 * READ_EXTERNAL_STORAGE check.
 */
fun needsCompleteReadStoragePermission(context: Context): Boolean {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return !Environment.isExternalStorageManager()
    } else {
        return needsRestrictedReadStoragePermission(context)
    }
}

/**
 * Always false below API 30, where all-files access doesn't exist.
 */
fun needsManageExternalStoragePermission(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
}

/**
 * Below API 33 it checks READ_EXTERNAL_STORAGE; on 33+ it returns false because that permission no
 * longer applies there.
 */
fun needsRestrictedReadStoragePermission(context: Context): Boolean {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    } else {
        return false
    }
}

/**
 * Same version split as the read check, but for WRITE_EXTERNAL_STORAGE.
 */
fun needsRestrictedWriteStoragePermission(context: Context): Boolean {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    } else {
        return false
    }
}

@Throws(IOException::class)
fun readExactly(inputStream: InputStream, buffer: ByteBuffer, size: Int) {
    // Reads until the buffer's limit is filled. A read error or the end of the stream is printed
    // and thrown, so the caller never goes on with a partly filled buffer.
    var remaining = buffer.limit()
    var readBytes = 0
    // A reusable array sized to the limit. Short reads loop: a limit of 8 read as 5 then 3 bytes
    // ends with remaining at 0. Each put advances the buffer's position, so a buffer that starts
    // at position 0 ends at its limit.
    val bytes = ByteArray(remaining)
    while (remaining > 0) {
        try {
            val count = inputStream.read(bytes, 0, remaining)
            if (count == -1)
                throw IOException("End of stream reached before requested number of bytes could be read")
            readBytes = count
            buffer.put(bytes, 0, readBytes)
            remaining -= readBytes
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}

/**
 * Fills outArray from index 0 up to size, looping over short reads. For example, size 10 read as 4
 * then 6 bytes moves offset to 4, then to 10. A size of 0 returns at once, and a size larger than
 * the array makes read throw an index exception.
 */
@Throws(IOException::class)
fun readExactly(inputStream: InputStream, outArray: ByteArray, size: Int) {
    var read: Int
    var offset = 0
    var bytesToRead = size
    while (bytesToRead > 0) {
        if (inputStream.read(outArray, offset, bytesToRead).also { read = it } == -1) {
            throw IOException("End of stream reached before requested number of bytes could be read")
        }
        offset += read
        bytesToRead -= read
    }
}

/**
 * Same loop into a new array of exactly size bytes. On end of stream the exception discards the
 * partly filled array.
 */
fun readExactly(inputStream: InputStream, size: Int): ByteArray {
    val buffer = ByteArray(size) // Pre-allocate array
    var read: Int
    var offset = 0
    var bytesToRead = size
    while (bytesToRead > 0) {
        if (inputStream.read(buffer, offset, bytesToRead).also { read = it } == -1) {
            throw IOException("End of stream reached before requested number of bytes could be read")
        }
        offset += read
        bytesToRead -= read
    }
    return buffer
}
/**
 * Both extensions share one JVM name; their parameter lists differ, so the JVM signatures stay
 * distinct.
 */
@JvmName("readExactlyExt") fun InputStream.readExactly(size: Int): ByteArray = readExactly(this, size)
@JvmName("readExactlyExt") fun InputStream.readExactly(outArray: ByteArray, size: Int) = readExactly(this, outArray, size)
