/*
 * Suspending CoroutineScope block that calls the activity's showRecordedVideoThumb(), for code
 * that takes such lambdas.
 */
package eu.dranovo.hackendebug.screencap

import kotlinx.coroutines.CoroutineScope

class ShowThumbAction(private val activity: ScreenServerActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showRecordedVideoThumb()
    }
}
