package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Ignores both arguments, so a null device is accepted.
 */
object IgnoreContextDeviceOne : (Context,AndroidDevice?) -> Unit {
    override fun invoke(ctx: Context, device: AndroidDevice?) {
        // The action is only referenced, never run
        NoOpActionOne
    }
}
