/*
 * Function object that passes its Context and possibly null AndroidDevice unchanged to
 * removeForwardReverse on the dialog's forwardReverseModel.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

class RemoveForwardReverseAction(private val dialog: ForwardDialog) : (Context, AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        dialog.forwardReverseModel.removeForwardReverse(ctx, device)
    }

}
