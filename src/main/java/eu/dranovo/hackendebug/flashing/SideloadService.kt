/*
 * Runs an adb sideload of a file to a device as queued background work and reports its progress by
 * broadcast. onHandleWork passes the sideload action to sideload, which runs the command through
 * AdbClient. Each output chunk the listener receives goes out as a progress broadcast, and the
 * exit code goes out as a finished broadcast, both limited to this app's package. Destroying the
 * service ends the whole process shortly after.
 */
package eu.dranovo.hackendebug.flashing

import android.app.Service
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.ads.CriticalOperationTracker
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout

import kotlin.system.exitProcess

class SideloadService : JobIntentService() {

    companion object {
        val TAG = "SideloadService"

        internal val ACTION_SIDELOAD = "FlashingService.sideload"
        internal val ACTION_SIDELOAD_PROGRESS = "FlashingService.sideload.PROGRESS"
        internal val ACTION_SIDELOAD_FINISHED = "FlashingService.sideload.FINISHED"
    }

    init {
        // The native libraries load in this order, and Native.init runs after them, each time the
        // service is constructed.
        System.loadLibrary("c++_shared")
        System.loadLibrary("adb-sixo")
        System.loadLibrary("bugjaeger")
        Native.init()
    }

    private fun sideload(intent: Intent){

        Log.d(TAG, "sideloading: ${intent.getStringExtra("key.file.path")}")

        val finInt = Intent(ACTION_SIDELOAD_FINISHED).apply {
            setPackage(packageName)
        }

        val adbClient = AdbClient(AdbServerService.getClientToken(this))
        val filePath = intent.getStringExtra("key.file.path")
        val device = intent.getParcelableExtra<AndroidDevice>("key.android.device")

        // Blocks until the command ends, and a missing file path throws here. Exit code 0 gives
        // Success, and exit code 3 gives Failed: 3.
        val result = adbClient.execAdbCommand(onSideloadListener, device, "sideload", filePath!!)
        val resultStr = if(result != 0) "Failed: $result" else "Success"
        finInt.putExtra("key.result", resultStr)
        sendBroadcast(finInt)

        adbClient.destroyAdbClient()

        Log.d(TAG, "SideloadService adbClient destroyed successfully")
    }

    val onSideloadListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "onAdbResult: $result")
            val progInt = Intent(ACTION_SIDELOAD_PROGRESS)
            progInt.putExtra("key.result", result)
            progInt.setPackage(packageName)
            sendBroadcast(progInt)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }catch(ex: Exception){
            // ignored, the service may not be in the foreground
        }

        // Exits the process after 250 ms on a separate thread, so onDestroy can return first.
        Thread{
            Thread.sleep(250)
            exitProcess(0)
        }.start()
    }

    override fun onHandleWork(intent: Intent) {
        CriticalOperationTracker.begin()
        try {
            when (intent.action) {
                ACTION_SIDELOAD -> sideload(intent)
            }
        } finally {
            // Runs even when sideload throws, so every call to begin is matched by a call to end.
            CriticalOperationTracker.end()
        }
    }

    override fun onTimeout(startId: Int) {
        // Both overloads pass the timed-out start id to the same stop helper before the default
        // handling runs.
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

}
