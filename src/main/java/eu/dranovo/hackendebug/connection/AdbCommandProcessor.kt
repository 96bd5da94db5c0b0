package eu.dranovo.hackendebug.connection

import android.content.Context
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Executes ADB commands and returns results
 */
interface AdbCommandProcessor {
    /**
     * Suspends the caller until the command finishes, then returns its output as a string.
     */
    suspend fun exec(context: Context?, device: AndroidDevice?, args: Array<String>): String
}
