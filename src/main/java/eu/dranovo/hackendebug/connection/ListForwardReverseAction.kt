/*
 * Function object that passes its Context and possibly null AndroidDevice unchanged to
 * listForwardReverse on the dialog's model.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

class ListForwardReverseAction(private val dialog: ForwardDialog) : (Context, AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        // The dialog's forwardReverseModel is resolved on each call rather than stored here.
        dialog.forwardReverseModel.listForwardReverse(ctx, device)
    }
}
