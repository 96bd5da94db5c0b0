/*
 * Turns the callback-based requestPackageInfo into a result for a suspended caller by resuming the
 * supplied continuation with the list.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal suspend fun TargetConnectionsManager.fetchPackageInfo(device: AndroidDevice, resultReceived: AtomicBoolean, continuation: CancellableContinuation<List<TargetPackageInfo>>) {
    // Only the callback that first flips the shared resultReceived flag resumes; any later replies
    // are ignored.
    requestPackageInfo(device) { pil ->
        // The continuation may only be resumed once
        if (resultReceived.compareAndSet(false, true)) continuation.resume(pil)
    }
}
