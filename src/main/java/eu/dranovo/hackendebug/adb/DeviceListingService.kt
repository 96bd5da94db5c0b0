/*
 * Lists attached devices on request: each ACTION_GET_DEVICE_LIST intent is handled on the
 * IntentService worker thread, which asks an AdbClient for adb devices, appends USB devices that
 * AdbServerService classifies as fastboot, and broadcasts the combined list under KEY_DEVICE_LIST.
 * A receiver registered in onCreate and removed in onDestroy reacts to the app-wide quit action.
 * The started flag, guarded by lock, marks that onHandleIntent is running; if the service is
 * destroyed while it is set, onDestroy removes the foreground notification and ends the process.
 */
package eu.dranovo.hackendebug.adb

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import eu.dranovo.hackendebug.utils.stopServiceWithNotification

class DeviceListingService : IntentService("DeviceListingService") {

    companion object {

        private const val TAG = "DeviceListingService"

        val KEY_DEVICE_LIST = "key.device.list"
        val ACTION_GET_DEVICE_LIST = "action.adb.server.get.device.list"

        val ACTION_SENT_DEVICE_LIST = "action.adb.server.sent.device.list"
    }

    /**
     * Written on the worker thread and read in onDestroy, so it is volatile for the unlocked first
     * check there.
     */
    @Volatile
    private var started = false

    private val lock = Object()

    private val quitReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "recevied ${intent?.action}")
            when (intent?.action) {
                "eu.dranovo.hackendebug.action.QUIT_APP" -> {
                    Log.d(TAG, "Received request to quit")
                    stopServiceWithNotification()
                }
            }
        }

    }

    /**
     * Each UsbManager map key is a device path and fills both device and devpath; serial falls
     * back to that key when reading the serial number throws, as it can without USB permission. A
     * failing device is printed and skipped, so the rest are still listed.
     */
    fun getFastbootDevices(): List<AndroidDevice> {
        val deviceList = ArrayList<AndroidDevice>()
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val allDevices = usbManager.deviceList
        var deviceName: String
        for (deviceEntry in allDevices.entries) {
            try {
                if (AdbServerService.isFastbootDevice(usbManager, deviceEntry.value)) {
                    Log.d(TAG, "connection to fastboot device estabilished")
                    deviceName = deviceEntry.key
                    val serial = try {
                        deviceEntry.value.serialNumber
                    } catch (securityException: Exception) {
                        deviceName
                    }

                    val device = AndroidDevice()
                    device.device = deviceName
                    device.serial = serial
                    device.devpath = deviceEntry.key

                    device.isFastboot = true

                    deviceList.add(device)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return deviceList
    }

    override fun onCreate() {
        Log.d(TAG, "registering receiver")
        super.onCreate()
        regRec(quitReceiver, IntentFilter("eu.dranovo.hackendebug.action.QUIT_APP"))
    }

    /**
     * IntentService handles intents one at a time, so started being true here means a request was
     * still running when the service was stopped; only then is the process ended.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(quitReceiver)

        if (!started) {
            return
        }

        synchronized(lock) {
            // Checked again under the lock because onHandleIntent may have cleared the flag after
            // the first check.
            if (!started) {
                return
            }

            Log.d(TAG, "forcing System.exit()")
            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {}

            // Exiting on a separate thread after 250 ms lets onDestroy return first.
            Thread {
                Thread.sleep(250)
                System.exit(0)
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }.start()
        }

    }

    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId, fgsType)
    }

    override fun onHandleIntent(intent: Intent?) {

        synchronized(lock) {
            started = true
        }

        Native.init()

        if (intent?.action == ACTION_GET_DEVICE_LIST) {

            Log.d(TAG, "DeviceListingService requested device list")

            try {
                val deviceListIntent = Intent(ACTION_SENT_DEVICE_LIST)

                val clientToken = AdbServerService.getClientToken(this)

                val adbClient = AdbClient(clientToken)
                // The native client is released whether listing succeeded or threw, before the
                // outer catch prints the error.
                try {
                    val deviceList = adbClient.getDeviceList()

                    deviceList.addAll(getFastbootDevices())

                    deviceListIntent.putParcelableArrayListExtra(KEY_DEVICE_LIST, deviceList)
                    // Setting the package limits delivery to receivers in this app.
                    deviceListIntent.`package` = packageName
                    sendBroadcast(deviceListIntent)
                } finally {
                    adbClient.destroyAdbClient()
                    Log.d(TAG, "DeviceListingService adbClient destroyed successfully")
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        // Also reached after a caught failure, so a failed request sends no broadcast but still
        // clears the flag.
        synchronized(lock) {
            started = false
        }

    }
}
