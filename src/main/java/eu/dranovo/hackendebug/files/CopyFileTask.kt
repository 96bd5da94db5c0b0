/*
 * Runs a copy or, when cut is set, a move of one path on the device through
 * execUtilServerWithArgs, collecting the streamed output into one string. The caller's intent then
 * gets key.result on exit code 0 and key.error otherwise, and it is broadcast whether the command
 * succeeds, fails or throws.
 */
package eu.dranovo.hackendebug.files

import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.execUtilServerWithArgs
import eu.dranovo.hackendebug.utils.logException

class CopyFileTask(
    private val cut: Boolean,
    private val src: String,
    private val dest: String,
    private val service: FileManagerService,
    private val device: AndroidDevice?,
    private val intent: Intent
) {

    suspend fun run() = try {
        val command = if (cut) "file_move" else "file_copy"
        Log.d(FileManagerService.TAG, "executing $command src=$src | dest=$dest")
        val connection = execUtilServerWithArgs(
            service, AdbClient2(AdbServerService.getClientToken(service)), device,
            arrayOf("$command=true", "src_path=$src", "dest_path=$dest")
        )
        var result = ""
        // With no connection, exitCode stays null and the empty output is reported as an error.
        val exitCode = connection?.read {
            Log.d(FileManagerService.TAG, "util server with custom shell result=$it")
            result += it
        }

        Log.d(FileManagerService.TAG, "util server returned $exitCode")
        connection?.disconnect()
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
