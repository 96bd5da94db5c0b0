/*
 * Deletes the file or directory carried in the incoming intent by running rm in an adb shell, then
 * broadcasts ACTION_REMOVED_FILE limited to the app's own package. Success is shown by the absence
 * of key.error. The error holds rm's output, an exception message, or a note that no file was
 * given. An outer catch still broadcasts if anything before the send throws.
 */
package eu.dranovo.hackendebug.files

import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException

class RemoveFileTask(private val intent: Intent, private val service: FileManagerService) {
    suspend fun run() {
        try {
            val file = intent.getParcelableExtra<FileInfo>(FileManagerService.KEY_FILE)
            // Without the extra, device is null and is passed to exec as is.
            val device = if (intent.hasExtra("key.android.device")) {
                intent.getParcelableExtra<AndroidDevice>("key.android.device")
            } else null

            val callback = Intent(FileManagerService.ACTION_REMOVED_FILE)
            callback.setPackage(service.packageName)

            if (file == null) {
                Log.e(FileManagerService.TAG, "no file selected")
                callback.putExtra("key.error", "no file selected")
            } else {
                Log.d(
                    FileManagerService.TAG,
                    "removing ${if (file.isDirectory) "directory" else "file"} ${file.fullPath} \n\n"
                )

                var result: String? = ""

                // single-quote the path for the device shell so special characters are not interpreted
                val quotedPath = "'${file.fullPath.replace("'", "'\\''")}'"

                try {
                    // Directories need -R, since plain rm refuses them.
                    if (file.isDirectory) {
                        val connection = AdbClient2(AdbServerService.getClientToken(service))
                            .exec(device, "shell", "rm", "-R", quotedPath)

                        connection.read {
                            result += it
                            Log.d("DeleteDir", "Output: $it")
                        }
                    } else {
                        val connection = AdbClient2(AdbServerService.getClientToken(service))
                            .exec(device, "shell", "rm", quotedPath)
                        connection.read {
                            result += it
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failure to start or read rm replaces any partial output with the exception
                    // message.
                    result = e.message
                }

                Log.d(FileManagerService.TAG, "removing file..result=$result")

                // any output from rm is treated as an error
                if (!result.isNullOrEmpty()) {
                    callback.putExtra("key.error", result)
                }
            }

            try {
                // A failed send is only logged here, so the outer catch does not try to broadcast
                // a second time.
                service.sendBroadcast(callback)
            } catch (e: Exception) {
                logException(e)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val callback = Intent(FileManagerService.ACTION_REMOVED_FILE)
            callback.setPackage(service.packageName)
            callback.putExtra("key.error", e.message)
            service.sendBroadcast(callback)
        }
    }
}
