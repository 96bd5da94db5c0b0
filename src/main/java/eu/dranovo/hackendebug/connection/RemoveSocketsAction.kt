/*
 * Action that runs a removal callback for the dialog's device and then shows a long toast naming
 * which kind of socket connection is being removed.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import eu.dranovo.hackendebug.adb.AndroidDevice

class RemoveSocketsAction(
    private val onRemoveForwardReverse: (Context, AndroidDevice?) -> Unit,
    private val dialog: ForwardDialog,
    private val selected: MutableState<String>,
    private val forward: String
) : () -> Unit {
    override fun invoke() {
        // The callback runs first; the device is read from the dialog's arguments under
        // key.android.device, and is null when there are no arguments or that key is absent.
        onRemoveForwardReverse(
            dialog.requireContext(),
            dialog.arguments?.getParcelable<AndroidDevice> ("key.android.device")
        )
        // The toast says forward only when selected.value equals forward; any other value gives
        // reverse. It shows after the callback returns, whatever it did.
        Toast.makeText(
            dialog.requireContext(), "Removing ${if (selected.value == forward) {
                "forward"
            } else {
                "reverse"
            }} socket connections",
            Toast.LENGTH_LONG
        ).show()
    }

}
