/*
 * Implements AdbCommandProcessor with an exec that logs a debug line and then throws
 * NotImplementedError without returning output.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice

class WorkerAdbCommandProcessor: AdbCommandProcessor {

    override suspend fun exec(context: Context?, device: AndroidDevice?, args: Array<String>): String {
        Log.d("tst", "tst injection test @WorkerAdbCommandProcessor")
        throw NotImplementedError()
    }

}
