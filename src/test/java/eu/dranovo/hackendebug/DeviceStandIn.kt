package eu.dranovo.hackendebug

import eu.dranovo.hackendebug.adb.AdbServerService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the device stand-in (stubs/device/device.py) on a free 127.0.0.1 port with `dir` as its
 * file system (a fresh temporary folder when none is given); `extraArgs` go to device.py as they are,
 * e.g. "--fastboot-port", "0". [ports] holds every "<name> on 127.0.0.1:<port>" line it printed.
 * [stop] ends the process and deletes the folder if this object created it; where the app's adb server
 * runs in this JVM, the device is first disconnected from it, so later tests see only their own device.
 */
class DeviceStandIn private constructor(val dir: File, private val ownDir: Boolean, vararg extraArgs: String) {
    private val process: Process
    val ports = mutableMapOf<String, Int>()
    val port: Int get() = ports.getValue("adb")
    val serial: String get() = "127.0.0.1:$port"

    init {
        val script = File("stubs/device/device.py").absolutePath
        check(ProcessBuilder("python3", script, "--init", dir.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor() == 0)
        process = ProcessBuilder(listOf("python3", script, "--port", "0", "--root", dir.path) + extraArgs)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val lines = process.inputStream.bufferedReader()
        val wanted = 1 + extraArgs.count { it.endsWith("-port") }
        while (ports.size < wanted) {
            val line = lines.readLine() ?: break
            Regex("""(\w+) on 127\.0\.0\.1:(\d+)""").find(line)?.let { ports[it.groupValues[1]] = it.groupValues[2].toInt() }
        }
        if (ports.size < wanted) { stop(); error("device.py did not start") }
    }

    fun stop() {
        System.getProperty("sixo.adb.server.port")?.let {
            ProcessBuilder("adb", "-P", it, "disconnect", serial).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, TimeUnit.SECONDS)
            // the app hears of it now, while this test's activities still stand
            AndroidSystem.runUntil(3_000) { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { i -> i.action == AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED && i.getStringExtra(AdbServerService.KEY_SERIAL) == serial } }
        }
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        // symlinks are deleted, not followed
        if (ownDir) Files.walk(dir.toPath()).use { w -> w.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    companion object {
        fun start(dir: File? = null, vararg extraArgs: String): DeviceStandIn =
            if (dir != null) DeviceStandIn(dir, false, *extraArgs)
            else DeviceStandIn(Files.createTempDirectory("device").toFile(), true, *extraArgs)
    }
}
