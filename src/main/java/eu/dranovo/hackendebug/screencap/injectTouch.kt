/*
 * Turns a touch on the on-screen video view into video coordinates and sends it to the target as
 * an inject-touch control message. The x and y are scaled from the view's area inside its borders
 * to videoWidth and videoHeight. They are paired with the initial device size and sent on the IO
 * dispatcher.
 */
package eu.dranovo.hackendebug.screencap

import android.graphics.Point
import android.util.Size
import android.view.MotionEvent
import eu.dranovo.hackendebug.utils.NewControlMessage
import eu.dranovo.hackendebug.utils.NewControlMessageType
import eu.dranovo.hackendebug.utils.Position
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TargetConnection.injectTouch(event: MotionEvent,
                                    screenTop: Int,
                                    screenBorderHeight: Int,
                                    screenHeight: Int,
                                    screenLeft: Int,
                                    screenBorderWidth: Int,
                                    screenWidth: Int) {

    // Example: screenLeft 0, border 10, width 520, videoWidth 1000 and event.x 260 give 1000 *
    // (250 / 500) = 500. Touches on a border fall outside 0..videoWidth.
    val actionVideoX =
        (videoWidth * ((event.x - screenLeft - screenBorderWidth) /
                (screenWidth - screenBorderWidth * 2))).toInt()
    val actionVideoY =
        (videoHeight * ((event.y - screenTop - screenBorderHeight) /
                (screenHeight - screenBorderHeight * 2))).toInt()

    val point = MotionEvent.PointerCoords()
    // Pressure and pointer id are taken from the first pointer only.
    event.getPointerCoords(0, point)


    val eventSendControlMsg = NewControlMessage(
        type = NewControlMessageType.TYPE_INJECT_TOUCH_EVENT,
        action = event.action,
        actionButton = 0,
        buttons = 0,
        pointerId = event.getPointerId(0).toLong(),
        pressure = point.pressure.toInt().toShort(),
        position = Position(
            Point(actionVideoX, actionVideoY),
            Size(initialDeviceWidth, initialDeviceHeight)
        )
    )

    withContext(Dispatchers.IO) {
        try {
            sendControlMessage(eventSendControlMsg)
        } catch (e: Exception) {
            // Send failures are printed and dropped, so the caller is not told.
            e.printStackTrace()
        }
    }
}
