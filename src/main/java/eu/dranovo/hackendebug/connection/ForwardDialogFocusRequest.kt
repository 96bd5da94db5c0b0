package eu.dranovo.hackendebug.connection

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay

/** Request focus, wait a short delay and a frame, then show the keyboard. */
internal class ForwardDialogFocusRequest(
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?
) {
    suspend fun run() {
        focusRequester.requestFocus()
        // Focus gets 100 ms plus one frame before the keyboard is shown; a null keyboard is
        // skipped.
        delay(100)
        awaitFrame()
        keyboard?.show()
    }
}
