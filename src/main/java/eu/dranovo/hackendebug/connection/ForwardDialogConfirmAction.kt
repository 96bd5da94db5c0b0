/*
 * Confirms the dialog by passing its context and the stored device to the forward/reverse
 * callback, then shows a long toast naming the chosen mode.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice

/** Run forward/reverse for the device from the dialog arguments, then toast. */
internal class ForwardDialogConfirmAction(
    private val onForwardReverse: (Context, AndroidDevice?) -> Unit,
    private val dialog: ForwardDialog,
    private val selected: MutableState<String>,
    private val forward: String
) : () -> Unit {
    override fun invoke() {
        onForwardReverse(
            dialog.requireContext(),
            dialog.arguments?.getParcelable("key.android.device")
        )
        Toast.makeText(
            dialog.requireContext(),
            dialog.requireContext().getString(
                if (selected.value == forward) R.string.forwarding else R.string.reversing
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
