/*
 * Asks execUtilServerWithArgs to unzip one archive on the device and keeps only the tail of its
 * output. It then broadcasts the caller's intent with key.result on exit code 0, or key.error on
 * any other code, a missing connection or an exception.
 */
package eu.dranovo.hackendebug.files

import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.execUtilServerWithArgs
import eu.dranovo.hackendebug.utils.logException

class ExtractTask(
    private val unzipFilePath: String,
    private val service: FileManagerService,
    private val device: AndroidDevice?,
    private val intent: Intent
) {
    suspend fun run() = try {
        Log.d(FileManagerService.TAG, "extracting $unzipFilePath")
        val connection = execUtilServerWithArgs(
            service, AdbClient2(AdbServerService.getClientToken(service)),
            device, arrayOf("unzip=true", "src_path=$unzipFilePath")
        )
        val maxLength = 500
        var result = ""
        val exitCode = connection?.read {
            Log.d(FileManagerService.TAG, "unzipping result=$it")
            result += it
            // Trimming per chunk keeps the buffer bounded for long listings: 480 buffered
            // characters plus a 60-character chunk are cut to the last 500.
            if (result.length > maxLength) result = result.takeLast(maxLength)
        }

        Log.d(FileManagerService.TAG, "extraction finished with return code $exitCode")
        result = result.takeLast(maxLength)
        connection?.disconnect()

        // A null exit code means there was no connection, so the empty output is reported as an
        // error.
        if (exitCode == null || exitCode != 0) {
            intent.putExtra("key.error", result)
        } else {
            intent.putExtra("key.result", result)
        }
    } catch (e: Exception) {
        logException(e)
        intent.putExtra("key.error", e.message)
    }.let {
        service.sendBroadcast(intent)
    }
}
