package eu.dranovo.hackendebug.utils

import android.content.Context
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pushes the util server (assets/sixo_bj_util.apk) to /data/local/tmp and runs it with app_process
 * and the given key=value arguments, e.g. "unzip=true" "src_path=/sdcard/a.zip". The returned shell
 * connection streams the server's output; its read returns the exit code, 0 on success. Each
 * argument is single-quoted for the device shell, so paths may contain spaces.
 */
suspend fun execUtilServerWithArgs(
    context: Context,
    adbClient: AdbClient2,
    device: AndroidDevice?,
    args: Array<String>
): ShellConnection? = withContext(Dispatchers.IO) {
    context.assets.open(SCREEN_SERVER_NAME).use { inputStream ->
        adbClient.push(device, inputStream, SCREEN_SERVER_PATH, -1)
    }
    adbClient.connectShell(
        device, "shell", "CLASSPATH=$SCREEN_SERVER_PATH",
        "app_process", "/", SERVER_CLASS, "1.17",
        *args.map { "'" + it.replace("'", "'\\''") + "'" }.toTypedArray()
    )
}
