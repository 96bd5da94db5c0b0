/*
 * Runs adb pairing and connect requests one intent at a time on the IntentService worker thread
 * and reports each outcome as a broadcast limited to this app's package. onHandleIntent marks the
 * service busy under a lock, initialises the native layer, then hands the intent to the pair or
 * connect handler according to its action. Both handlers use one lazily built AdbClient. onDestroy
 * reads the busy flag and ends the whole process if a request is still running; otherwise it
 * releases the client.
 */
package eu.dranovo.hackendebug.connection

import android.app.IntentService
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import kotlin.system.exitProcess

class ConnectionService : IntentService("ConnectionService") {

    companion object {
        private val TAG = "ConnectionService"

        val KEY_IP_ADDRESS = "connection.service.key.ip.addresss"
        val KEY_PORT = "connection.service.key.PORT"
        val KEY_PASS = "connection.service.key.PASS"
        val KEY_ERROR = "connection.service.key.error"
        val KEY_SEND_RESULT = "connection.service.key.send_result"
        val ACTION_ADB_CONNECT = "connection.service.connect"
        val ACTION_ADB_PAIR = "connection.service.pair"
        val ACTION_ADB_CONNECT_RESULT = "connection.service.connect.result"
        val ACTION_ADB_PAIR_RESULT = "connection.service.pair.result"

        // service types used for NSD discovery of adb
        val ADB_NSD_PAIRING_SERVICE_TYPE = "_adb-tls-pairing"
        val ADB_NSD_CONNECTION_SERVICE_TYPE = "_adb-tls-connect"
    }


    /**
     * True only while onHandleIntent is running. It is volatile because onDestroy reads it from
     * another thread before it takes the lock.
     */
    @Volatile
    private var started = false

    /**
     * Created on first access from the token that AdbServerService issues for this service.
     * Pairing and connecting then share this one instance.
     */
    private val adbClient: AdbClient by lazy {
        AdbClient(
            AdbServerService.getClientToken(
            this@ConnectionService))
    }

    @Suppress("SameParameterValue")
    private fun pair(intent: Intent?) {
        // A null intent does nothing. A missing KEY_PASS or KEY_IP_ADDRESS throws at the !! below,
        // and a missing KEY_PORT passes -1 on to the client.
        intent?.let {
            val pass = it.getStringExtra(KEY_PASS)
            val ip = it.getStringExtra(KEY_IP_ADDRESS)
            val port = it.getIntExtra(KEY_PORT, -1)
            Log.d(TAG, "Pairing with $ip:$port")

            val pairResult: String? = adbClient?.pair(pass!!, ip!!, port)
            Log.d(TAG, "Pairing result=$pairResult")

            // The pair result, which may be null, is sent under "key.result" and not under one of
            // the KEY_ constants.
            val pairResultIntent = Intent(ACTION_ADB_PAIR_RESULT)
            pairResultIntent.setPackage(packageName)
            pairResultIntent.putExtra("key.result", pairResult)
            sendBroadcast(pairResultIntent)
        }
    }

    /**
     * Runs "adb connect ip:port" with no target device. Unless the caller opted out, it then
     * broadcasts the address and, when the output looks like a failure, that output under
     * KEY_ERROR.
     */
    fun handleConnect(intent: Intent?) {
        val ip = intent?.getStringExtra(KEY_IP_ADDRESS)
        val port = intent?.getStringExtra(KEY_PORT)
        Log.d(TAG, "Connecting to $ip:$port")

        val result = adbClient.execAdbCommand(device = null, "connect", "$ip:$port")

        Log.d(TAG, "Connection result=$result")

        intent?.let {
            // A missing KEY_SEND_RESULT counts as true, so a broadcast is sent unless the sender
            // explicitly passes false.
            if (!it.getBooleanExtra(KEY_SEND_RESULT, true))
                return
        }

        val connIntent = Intent(ACTION_ADB_CONNECT_RESULT)

        connIntent.setPackage(packageName)
        connIntent.putExtra(KEY_IP_ADDRESS, ip)
        connIntent.putExtra(KEY_PORT, port)
        result?.let {
            if (it.contains("unable") || it.contains("failed"))
                connIntent.putExtra(KEY_ERROR, it)
        }
        sendBroadcast(connIntent)
    }


    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "Exiting")

        // still handling an intent -> kill the process
        if (started) {
            // The first check skips the lock in the usual idle case. The second one, made under
            // the lock, stops a request that has just finished from being killed.
            synchronized(lock) {
                if (started) {
                    Log.d(TAG, "forcing System.exit()")
                    exitProcess(0)
                }
            }
        }
        // This point is reached only when no intent is being handled, because a busy service has
        // already ended the process above.
        adbClient.destroyAdbClient()
    }


    private val lock = Any()
    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }

        Native.init()

        val action = intent?.action
        Log.d(TAG, "Handling intent $action")

        if (action == ACTION_ADB_CONNECT) {
            handleConnect(intent)

        } else if (action == ACTION_ADB_PAIR) {
            pair(intent)
        }

        synchronized(lock) {
            started = false
        }
    }
}
