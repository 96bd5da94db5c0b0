/*
 * Sends a single key-down injection for a keycode as a control message, launched in the view
 * model's scope so the caller never waits.
 */
package unnamed

import android.util.Log

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

fun ScreenServerViewModel.sendKeycode(code: Int) {
    viewModelScope.launch {
        Log.d(ScreenServerViewModel.TAG, "sending control message: " + code)
        try {
            // The message uses a down action, zero repeat and zero meta state; any exception is
            // printed and dropped, so callers get no failure signal.
            val event = ControlMessage(
                ControlMessageType.TYPE_INJECT_KEYCODE, repeat = 0, action = AKEY_EVENT_ACTION_DOWN,
                keycode = code, metaState = 0,
            )
            sendControlMessage(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
