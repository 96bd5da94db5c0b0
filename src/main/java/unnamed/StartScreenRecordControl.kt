/*
 * Starts receiving device messages and logs each one under the view model's tag.
 */
package unnamed

import android.util.Log

suspend fun ScreenServerViewModel.startScreenRecordControl() {
    startReceivingControlMsgs { message: DeviceMessage ->
        Log.d(ScreenServerViewModel.TAG, "on message: TODO:" + message)
    }
}
