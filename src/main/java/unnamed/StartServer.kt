/*
 * Suspends while initServerConnection runs on the given Handler's thread, passing the size, bit
 * rate and frame rate strings through unchanged.
 */
package unnamed

import android.os.Handler

import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher

internal suspend fun ScreenServerViewModel.startServer(handler: Handler, maxSize: String, bitRate: String, maxFps: String) {
    withContext(handler.asCoroutineDispatcher()) {
        initServerConnection(app, device, maxSize, bitRate, maxFps)
    }
}
