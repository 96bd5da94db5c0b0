/*
 * Receives USB broadcasts and hands attached devices on to AdbServerService. onReceive routes only
 * ACTION_USB_DEVICE_ATTACHED to the forwarding helper, which copies the UsbDevice extra into a new
 * start-service intent with the same action. Any other action is only logged, along with its
 * device if one is present. Failures in either step are caught and logged, so the broadcast never
 * throws.
 */
package eu.dranovo.hackendebug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbServerService

class UsbReceiver : BroadcastReceiver() {
    val TAG = "UsbReceiver"

    /**
     * Builds a fresh explicit intent instead of reusing the broadcast, so the service receives
     * only the action and the device.
     */
    private fun forwardUsbIntentToAdbService(context: Context, newIntent: Intent) {
        try {
            if (newIntent.hasExtra(UsbManager.EXTRA_DEVICE)) {
                val device = newIntent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                val i2 = Intent(context, AdbServerService::class.java)
                i2.action = UsbManager.ACTION_USB_DEVICE_ATTACHED
                i2.putExtra(UsbManager.EXTRA_DEVICE, device)
                context.startService(i2)
            } else Log.e(TAG, "ACTION_USB_DEVICE_ATTACHED contains no UsbDevice!!!")
        } catch (ex: Exception) {
            // startService can throw when the app may not start services from the background; the
            // attach is then dropped and not retried.
            Log.d(TAG, "Could not forward intent to service...possibly not yet foreground: $ex")
            ex.printStackTrace()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            when(intent?.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Log.d(TAG, "Usb device attached: $intent")
                    forwardUsbIntentToAdbService(context!!, intent!!);
                }
                else -> {
                    Log.d(TAG, "Unexpected intent received: $intent: extras=${intent?.extras}"  )
                    // check for usb-device:
                    if (intent?.hasExtra(UsbManager.EXTRA_DEVICE) == true) {
                        val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        Log.d(TAG, "Contains extra $device")
                    }
                }
            }

        } catch(ex: Exception) {
            ex.printStackTrace()
        }
    }
}
