package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Handler with no effect; any context and a null device pass.
 */
object IgnoreContextDeviceTwo : (Context,AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        // The action is only referenced, never run
        NoOpActionTwo
    }
}
