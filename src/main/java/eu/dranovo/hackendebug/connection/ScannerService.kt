/*
 * Runs an ADB scan on the IntentService worker thread and reports the results by broadcast. It
 * reads the port extra and fetches a client token, caching it for later intents. It then calls
 * AdbServerService.startScanning with a listener that broadcasts each connected result to this
 * app's package. A completion broadcast follows whether or not scanning threw. The started flag is
 * set under lock around the work, and onDestroy ends the whole process shortly after teardown.
 */
package eu.dranovo.hackendebug.connection

import android.app.IntentService
import android.content.Intent
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.utils.logException

/**
 * Scans for ADB connections on the given port and broadcasts
 * each connection and the completion of the scan.
 */
class ScannerService : IntentService("ScannerService")
{
    companion object {
        private const val TAG="ScannerService"
        val KEY_PORT = "port"
        val KEY_CONNECTED = "connected"

        val ACTION_SCAN_COMPLETED = "ScannerService.scan.completed"
        val ACTION_CONNECTED = "ScannerService.connected"
    }

    @Volatile
    private var started = false

    private val lock = Object()

    @Volatile
    private var token = ""

    override fun onBind(intent: Intent?): IBinder? = null

    //region - life cycle
    override fun onCreate() {
        super.onCreate()
        Native.init()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Any exception here is swallowed so the exit thread below still gets started.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            // Ignore
        }

        // Kill this process shortly after the service is destroyed
        Thread {
            // The 250 ms delay lets onDestroy return before System.exit ends the entire process.
            Thread.sleep(250)
            System.exit(0)
        }.start()
    }
    //endregion

    //region - scan and connect
    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }

        val port = intent?.getStringExtra(KEY_PORT)

        try {
            // An empty token means it has not been fetched yet, so the lookup happens once per
            // service instance.
            if (token.isEmpty())
                token = AdbServerService.getClientToken(this)

            // A missing port extra becomes an empty string; each listener callback sends its own
            // broadcast.
            AdbServerService.startScanning(token, port.orEmpty(), object: AdbClient.AdbResultListener {
                override fun onAdbResult(result: String?) {
                    Log.d(TAG, "Connected to $result")
                    val resultIntent = Intent(ACTION_CONNECTED).apply {
                        setPackage(packageName)
                        // A null result is sent as the literal text "null".
                        putExtra(KEY_CONNECTED, result ?: "null")
                    }
                    sendBroadcast(resultIntent)
                }
            })
        } catch (e: Exception) {
            logException(e)
        }

        // This sits outside the try/catch, so receivers get completion even when token lookup or
        // scanning fails.
        val completedIntent = Intent(ACTION_SCAN_COMPLETED).apply {
            setPackage(packageName)
        }
        sendBroadcast(completedIntent)

        synchronized (lock) {
            started = false
        }
    }
    //endregion
}
