package eu.dranovo.hackendebug.screencap

/**
 * Thin suspend alias, so it can only be called from a coroutine.
 */
internal suspend fun ScreenServerActivity.showThumbAtOnCreate3() = showRecordedVideoThumb()
