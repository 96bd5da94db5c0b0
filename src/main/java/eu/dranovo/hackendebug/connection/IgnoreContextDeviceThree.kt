package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Drops context and device alike; a null device causes nothing.
 */
object IgnoreContextDeviceThree : (Context,AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        // The action is only referenced, never run
        NoOpActionThree
    }
}
