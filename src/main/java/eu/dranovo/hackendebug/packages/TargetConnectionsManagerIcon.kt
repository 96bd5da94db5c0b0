/*
 * Turns the callback-based requestIcon into a result for a suspended caller by resuming the
 * supplied continuation with the bitmap.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal suspend fun TargetConnectionsManager.fetchIcon(device: AndroidDevice, packageName: String, resultReceived: AtomicBoolean, continuation: CancellableContinuation<Bitmap?>) {
    // Only the callback that first flips resultReceived resumes; later or duplicate replies are
    // dropped.
    requestIcon(device, packageName) { bmp ->
        // The continuation may only be resumed once
        if (resultReceived.compareAndSet(false, true)) continuation.resume(bmp)
    }
}
