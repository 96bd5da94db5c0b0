/*
 * Streams `adb logcat` output as app-local broadcasts from a started service, for as long as the
 * service lives. The first start intent launches one IO coroutine, which initialises the native
 * layer and runs logcat through AdbClient. The adbListener splits each output batch into lines and
 * removes lines produced by this app itself. It then broadcasts the rest, and falls back to chunks
 * of 15 when a single broadcast throws. The running flag, guarded by a lock, keeps later start
 * intents from opening a second stream, and onDestroy clears it before it ends the process.
 */
package eu.dranovo.hackendebug.logcat

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceWithNotification
import java.util.ArrayList
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class LogcatService : android.app.Service() {

    companion object {
        private const val TAG = "LogcatService"
        const val ACTION_NEW_LOGCAT_MSG = "hackendebug.action.new.logcat"
        private const val CHUNK_SIZE = 15

        /**
         * Markers for this app's own log lines, including the broadcast action itself. Lines that
         * contain any of them are dropped before they are broadcast.
         */
        private val myLogJunk =
            arrayOf("eu.dranovo.hackendebug D/Surface",
                "BufferQueueProducer: [eu.dranovo.hackendebug",
                ACTION_NEW_LOGCAT_MSG)

        /**
         * Returns false for a null or empty string or a null array. Otherwise it returns true at
         * the first marker found, e.g. "x eu.dranovo.hackendebug D/Surface: y" matches the first
         * entry.
         */
        private fun containsAny(str: String?, arr: Array<String>?): Boolean {
            if (str.isNullOrEmpty() || arr == null) return false
            for (s in arr) {
                if (str.contains(s))
                    return true
            }
            return false
        }
    }


    private val adbClient: AdbClient by lazy {
        AdbClient(
                AdbServerService.getClientToken(
                this@LogcatService))
    }


    /**
     * Stops this service when the app broadcasts its quit action. onDestroy then ends the process.
     */
    private val quitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "eu.dranovo.hackendebug.action.QUIT_APP" ->
                    stopServiceWithNotification(this@LogcatService)
            }
        }
    }

    private val scope = MainScope()

    override fun onBind(intent: Intent): IBinder? = null


    override fun onCreate() {
        super.onCreate()

        regRec(this, quitReceiver, IntentFilter("eu.dranovo.hackendebug.action.QUIT_APP"))
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(quitReceiver)

        Log.d(TAG, "onDestroy()")
        // Clearing the flag releases the wait loop in launchLogcat. exitProcess then ends every
        // thread, including that coroutine.
        running = false
        exitProcess(0)
    }

    /**
     * True from the first handled start intent until onDestroy. Later start commands check it
     * under the lock, so logcat is launched only once.
     */
    @Volatile
    private var running = false
    private val lock = Any()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent is ignored, so no stream is launched for it.
        intent?.let {intent ->
            synchronized(lock) {
                if (!running) {
                    running = true

                    scope.launch(Dispatchers.IO) {
                        tryNativeInit()
                        launchLogcat(intent)
                    }
                }
            }

        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removes entries in place through the iterator, so the list passed in must be mutable.
     */
    private fun filterMyJunk(dirty: MutableList<String>) {
        dirty.listIterator().run {
            while (hasNext()) {
                if (containsAny(next(), myLogJunk))
                    remove()
            }
        }
    }

    private val adbListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {

            result?.let {
                if (it.isEmpty())
                    return

                // Splits the batch on newlines and filters it. A batch left with no lines after
                // filtering sends no broadcast.
                val strL = Utils.split('\n', it).apply { filterMyJunk(this) }
                if (strL.size == 0)
                    return

                val logIntent = Intent(ACTION_NEW_LOGCAT_MSG)
                logIntent.setPackage(packageName)

                try {
                    logIntent.putStringArrayListExtra("key.result", strL)
                    sendBroadcast(logIntent)
                } catch (e: Exception) {
                    // broadcast failed (e.g. too large) -> send in smaller chunks
                    val chunks = strL.chunked(CHUNK_SIZE)
                    // The same intent is reused, and its "key.result" extra is overwritten for
                    // each chunk. For example, 40 lines are sent as three broadcasts of 15, 15 and
                    // 10 lines, with a 100 ms pause after each one.
                    chunks.forEach { chunk ->
                        logIntent.putStringArrayListExtra("key.result", ArrayList(chunk))
                        sendBroadcast(logIntent)
                        Thread.sleep(100)
                    }
                }
            }
        }
    }


    // keeps the calling thread busy while the service is running
    private fun launchLogcat(from: Intent) {
        // An optional AndroidDevice parcel selects the target. Without it, the null device is
        // passed on to AdbClient.
        val device = if (from.hasExtra("key.android.device"))
            from.getParcelableExtra<AndroidDevice>("key.android.device")
        else null

        Log.d(TAG, "Trying to adb logcat")
        try {
            // Output arrives through adbListener. Any exception here is printed, and the method
            // then waits as though logcat had ended normally.
            adbClient.execAdbCommand(adbListener, device, "logcat")

        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.d(TAG, "finished logcat")

        // Polls every 10 ms until onDestroy clears running, which keeps this IO thread occupied
        // for the life of the service.
        while (running) { Thread.sleep(10) }
        Log.d(TAG, "finished logcat")
    }

    private fun tryNativeInit() {
        try {
            Native.init()

        } catch (e: UnsatisfiedLinkError) {
            logException(e)
            val errIntent = Intent("eu.dranovo.hackendebug.full.action.FATAL.ERROR")
            errIntent.setPackage(packageName)
            errIntent.putExtra("key.error", e.message)
            sendBroadcast(errIntent)
            stopSelf()
        }
    }
}
