/*
 * Moves focus to the field tied to the requester, then shows the soft keyboard. A null controller
 * only skips the keyboard step.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Re-request focus and show the soft keyboard. */
internal class ForwardDialogFocusAndShowKeyboard(
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        focusRequester.requestFocus()
        keyboard?.show()
    }
}
