package eu.dranovo.hackendebug.connection

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Hide the soft keyboard from a keyboard action on an argument field. */
internal class ForwardDialogHideKeyboard(
    private val keyboard: SoftwareKeyboardController?
) : (KeyboardActionScope) -> Unit {
    /**
     * Ignores the action scope; hides the keyboard, or does nothing when there is none.
     */
    override fun invoke(scope: KeyboardActionScope) {
        keyboard?.hide()
    }
}
