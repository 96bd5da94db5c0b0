/*
 * Runs adb connect requests on the IntentService worker thread and reports each outcome by
 * broadcast. onCreate builds an AdbClient from AdbServerService's client token; onHandleIntent
 * runs "connect" with the host and port extras and broadcasts ACTION_ADB_CONNECT_RESULT. The
 * started flag, guarded by lock, marks an intent in progress so onDestroy can end the process.
 */
package eu.dranovo.hackendebug

import android.app.IntentService
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbCommand
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlin.text.contains

class ConnectionService: IntentService("ConnectionService") {

    companion object{
        private val TAG = "ConnectionService"


        val KEY_IP_ADDRESS: String = "connection.service.key.ip.addresss"
        val KEY_PORT: String = "connection.service.key.PORT"
        val KEY_ERROR: String = "connection.service.key.error"

        val ACTION_ADB_CONNECT = "connection.service.connect"
        val ACTION_ADB_CONNECT_RESULT = "connection.service.connect.result"

        @JvmStatic
        private val builtinCommands = HashMap<String, AdbCommand>()


        /**
         * Native libraries load in this order on first use of the companion, before Native.init
         * runs.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")

            System.loadLibrary("bugjaeger")
            Native.init()

        }
    }


    private @Volatile var started = false
    private val lock = Object()

    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock){
            started = true
        }
        val action = intent?.action
        Log.d(TAG, "Handling intent $action")
        // A null action fails this check, so such intents only toggle started.
        if(action.equals(ACTION_ADB_CONNECT)){

            val ip= intent?.getStringExtra(KEY_IP_ADDRESS)
            val port= intent?.getStringExtra(KEY_PORT)

            Log.d(TAG, "Connecting to $ip")
            val res = adbClient?.execAdbCommand(null, "connect", "$ip:$port")
            Log.d(TAG, "Connection result=$res")

            val broadcastIntent = Intent(ACTION_ADB_CONNECT_RESULT)
            // A null result also gives a broadcast without KEY_ERROR.
            if (res?.contains("unable") == true){
                broadcastIntent.putExtra(KEY_ERROR, res)
            }

            sendBroadcast(broadcastIntent)
        }

        synchronized(lock){
            started = false
        }
    }

    /**
     * Returns null for a null serial, otherwise a new device holding only that serial.
     */
    private fun getDevice(serial: String?): AndroidDevice? {
        var device: AndroidDevice? = null
        if (serial != null) {
            device = AndroidDevice()
            device!!.serial = serial
        }

        return device
    }

    private var adbClient: AdbClient? = null
    private var currentCommandId: String? = null

    override fun onCreate() {
        super.onCreate()
        adbClient = AdbClient(eu.dranovo.hackendebug.adb.AdbServerService.getClientToken(this))
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "Exiting")
        if (started){
            // exit only while an intent is still being handled
            synchronized(lock){
                // Rechecked under the lock so the process does not exit after the handler has just
                // cleared the flag.
                if(started) {
                    Log.d(TAG, "forcing System.exit()")
                    System.exit(0) // force shutdown, don't wait for adb
                }
            }
        }
        // Reached only when no exit happened.
        adbClient!!.destroyAdbClient()

    }


}
