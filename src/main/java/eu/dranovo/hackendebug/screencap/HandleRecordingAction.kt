/*
 * Wraps the activity's handleRecording() as a suspend (CoroutineScope) -> Unit block, so it can be
 * passed wherever such a lambda is expected.
 */
package eu.dranovo.hackendebug.screencap

import kotlinx.coroutines.CoroutineScope

class HandleRecordingAction(val activity: ScreenServerActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.handleRecording()
    }
}
