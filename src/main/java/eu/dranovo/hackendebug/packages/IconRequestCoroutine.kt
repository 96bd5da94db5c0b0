/*
 * Links the callback-based icon request to a suspended continuation, resuming it with the first
 * icon delivered.
 */
package eu.dranovo.hackendebug.packages

import android.graphics.Bitmap
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

suspend fun TargetConnectionsManager.requestIconCoroutine(
    device: AndroidDevice,
    packageName: String,
    resultReceived: AtomicBoolean,
    continuation: CancellableContinuation<Bitmap?>,
) {
    this.requestIcon(device, packageName) { icon ->
        // Resume only with the first result
        if (resultReceived.compareAndSet(false, true)) {
            continuation.resume(icon)
        }
    }
}
