package eu.dranovo.hackendebug.screencap

/**
 * Same delegate as showThumbAtOnCreate3; it also needs a calling coroutine.
 */
internal suspend fun ScreenServerActivity.showThumbAtOnCreate6() = showRecordedVideoThumb()
