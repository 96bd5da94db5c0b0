/*
 * Function object that hands its Context and possibly null AndroidDevice unchanged to
 * forwardReverse on the dialog's model.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

class ForwardReverseAction(private val dialog: ForwardDialog) : (Context, AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        // The model is read from the dialog on every call, not captured when this object is built.
        dialog.forwardReverseModel.forwardReverse(ctx, device)
    }
}
