/*
 * Passes the dialog's context and the device stored under the device key to the list callback. The
 * device is null when the arguments or that entry are absent.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

/** List forwards/reverses for the device from the dialog arguments. */
internal class ForwardDialogListAction(
    private val onListForwardReverse: (Context, AndroidDevice?) -> Unit,
    private val dialog: ForwardDialog
) : () -> Unit {
    override fun invoke() {
        onListForwardReverse(
            dialog.requireContext(),
            dialog.arguments?.getParcelable("key.android.device")
        )
    }
}
