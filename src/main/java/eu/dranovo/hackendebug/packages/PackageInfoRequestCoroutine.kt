/*
 * Links the callback-based package-info request to a suspended continuation, resuming it once with
 * a copy of the first list delivered.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

suspend fun TargetConnectionsManager.requestPackageInfoCoroutine(
    device: AndroidDevice,
    resultReceived: AtomicBoolean,
    continuation: CancellableContinuation<MutableList<TargetPackageInfo>?>,
) {
    this.requestPackageInfo(device) { pil ->
        // Resume only with the first result
        if (resultReceived.compareAndSet(false, true)) {
            // toMutableList builds a new list, so the resumed caller holds a list separate from
            // the one the callback received.
            continuation.resume(pil.toMutableList())
        }
    }
}
