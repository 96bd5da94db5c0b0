/*
 * Takes a screenshot of an adb-connected device on the IntentService worker thread and reports
 * progress through broadcasts limited to this package. A start intent runs takeScreenshot, which
 * has the device write a PNG to a fixed temporary path, pulls it into the app cache's screenshots
 * folder, and then deletes the device copy. The adbClient is built lazily on first use, after the
 * native library is initialised. The started flag, guarded by lock, records whether an intent is
 * being handled so that onDestroy can choose between ending the process and shutting down the adb
 * client.
 */
package eu.dranovo.hackendebug.screencap

import android.app.IntentService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException
import java.io.File

/**
 * Captures screenshots from a connected device via adb
 */
class ScreencapService : IntentService(TAG) {
    /**
     * The first access, from takeScreenshot or onDestroy, runs the native init before the client
     * is built with the server token.
     */
    private val adbClient by lazy {
        tryNativeInitSync()
        AdbClient(
                AdbServerService.getClientToken(this)
        )
    }
    /**
     * Volatile so the unlocked first check in onDestroy sees the worker thread's latest write; the
     * check is repeated under lock before acting.
     */
    @Volatile
    private var started = false
    private val lock = Any()

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")
        // Sent before either shutdown branch, so listeners receive it even when the process is
        // about to exit.
        notifyStateChanged(ACTION_CAPTURE_SERVICE_FINISHED)

        // True here means onHandleIntent is still mid-capture on the worker thread.
        if (started) {
            synchronized(lock) {
                if (started) {
                    Log.d(TAG, "forcing System.exit()")
                    try {
                        // A failure to remove the foreground notification is ignored so the exit
                        // still goes ahead.
                        stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    } catch (e: Exception) {
                    }
                    // The exit runs on its own thread after a 250 ms pause, so onDestroy returns
                    // first; the throw runs only if exit returns.
                    Thread {
                        Thread.sleep(250)
                        System.exit(0)
                        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
                    }.start()
                    return
                }
            }
        }
        // Otherwise the client is shut down on a separate thread, and any exception is only
        // printed.
        Thread {
            try {
                adbClient.destroyAdbClient()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    override fun onHandleIntent(intent: Intent?) {
        // Set under lock so it pairs with the double check in onDestroy.
        synchronized(lock) { started = true }
        // A null intent throws here; any other action only sets and clears started.
        val action = intent!!.action
        Log.d(TAG, "Handling intent $action")
        when (action) {
            ACTION_START_CAPTURING_SCREENSHOT -> {
                notifyStateChanged(ACTION_STARTED_CAPTURING_SCREENSHOT)
                // Without the device extra, null is passed as the device to execAdbCommand.
                takeScreenshot(if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>("key.android.device") else null)
            }
        }

        synchronized(lock) { started = false }
    }

    private fun notifyStateChanged(action: String, destPath: String? = null) {
        val broadcast = Intent(action)
        broadcast.setPackage(packageName)
        if (destPath != null) {
            broadcast.putExtra(KEY_SCREENSHOT_PATH, destPath)
        }
        sendBroadcast(broadcast)
    }

    /**
     * Returns null for a null serial, otherwise a device with only its serial set.
     */
    private fun getDevice(serial: String?): AndroidDevice? {
        return serial?.let {
            AndroidDevice().apply {
                this.serial = it
            }
        }
    }

    private fun takeScreenshot(device: AndroidDevice?) {
        val screencapResult = adbClient.execAdbCommand(device,"shell", "screencap -p $SCREENSHOT_PATH")
        Log.d(TAG, "Screencap result = $screencapResult")
        val dest = getScreenshotDir(this)
        val screenshotsDir = File(dest)
        // mkdir creates only the last folder level, so the cache dir must already exist.
        if (screenshotsDir.exists() || screenshotsDir.mkdir()) {
            // For example <cacheDir>/screenshots/screenshot_<current millis>.png, a new name for
            // each capture.
            val destPath = "$dest/screenshot_${System.currentTimeMillis()}.png"
            val pullResult = adbClient.execAdbCommand(device,"pull", SCREENSHOT_PATH, destPath)
            val newFile = File(destPath)
            // Success is judged by the local file existing, not by the pull output.
            if (newFile.exists()) {
                notifyStateChanged(ACTION_CAPTURED_SCREENSHOT, destPath)
            } else {
                Log.e(TAG, "Could not pull file from device! - $pullResult")
                notifyStateChanged(ACTION_SCREENSHOT_CAPTURE_FAILED)
            }
        } else {
            Log.e(TAG, "Could not create screenshots folder")
            notifyStateChanged(ACTION_SCREENSHOT_CAPTURE_FAILED)
        }
        // Runs on every path, failures included, so the device's temporary file is removed.
        adbClient.execAdbCommand(device,"shell", "rm $SCREENSHOT_PATH")
    }

    /**
     * Initializes the native library. On failure a fatal error
     * is broadcast and the service stops itself.
     */
    private fun tryNativeInitSync() {
        try {
            Native.init()
        } catch (e: UnsatisfiedLinkError) {
            logException(e)
            val ferr = Intent("eu.dranovo.hackendebug.full.action.FATAL.ERROR")
            ferr.setPackage(packageName)
            ferr.putExtra("key.error", e.message)
            sendBroadcast(ferr)
            stopSelf()
        }
    }

    companion object {
        private const val TAG = "ScreencapService"

        // internal actions
        const val ACTION_START_CAPTURING_SCREENSHOT = "eu.dranovo.hackendebug.start.capturing.screenshot"
        const val ACTION_STARTED_CAPTURING_SCREENSHOT = "eu.dranovo.hackendebug.started.capturing.screenshot"
        const val ACTION_CAPTURED_SCREENSHOT = "eu.dranovo.hackendebug.captured.screenshot"
        const val ACTION_SCREENSHOT_CAPTURE_FAILED = "eu.dranovo.hackendebug.screenshot.capture.failed"

        // notify to service destroyed
        const val ACTION_CAPTURE_SERVICE_FINISHED = "eu.dranovo.hackendebug.capture.service.finished"

        // params
        const val KEY_SCREENSHOT_PATH = "key.screenshot.path"

        /**
         * A fixed device-side path, so each capture overwrites the last; IntentService handles one
         * intent at a time, so this service's captures don't overlap.
         */
        const val SCREENSHOT_PATH = "/data/local/tmp/bugjaeger_screenshot.png"
        const val DEST_CACHE_DIR = "screenshots"

        /**
         * The local folder that takeScreenshot saves into.
         */
        fun getScreenshotDir(context: Context): String {
            return "${context.cacheDir.absolutePath}/$DEST_CACHE_DIR"
        }
    }
}
