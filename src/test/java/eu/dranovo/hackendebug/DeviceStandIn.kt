package eu.dranovo.hackendebug

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Starts the device stand-in (stubs/device/device.py) on a free 127.0.0.1 port with `dir` as its
 * file system (a fresh temporary folder when none is given); `extraArgs` go to device.py as they are,
 * e.g. "--fastboot-port", "0". [ports] holds every "<name> on 127.0.0.1:<port>" line it printed.
 * [stop] ends the process and deletes the folder if this object created it; where the app's adb server
 * runs in this JVM, the device is first disconnected from it, so later tests see only their own device.
 * device.py's messages go to [LOG], not to the JVM's output, which no process of it may outlive.
 */
class DeviceStandIn private constructor(val dir: File, private val ownDir: Boolean, vararg extraArgs: String) {
    private val process: Process
    val ports = mutableMapOf<String, Int>()
    val port: Int get() = ports.getValue("adb")
    val serial: String get() = "127.0.0.1:$port"

    init {
        val script = File("stubs/device/device.py").absolutePath
        check(ProcessBuilder("python3", script, "--init", dir.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(LOG).start().waitFor() == 0)
        process = ProcessBuilder(listOf("python3", script, "--port", "0", "--root", dir.path) + extraArgs)
            .redirectError(LOG).start()
        val lines = process.inputStream.bufferedReader()
        val wanted = 1 + extraArgs.count { it.endsWith("-port") }
        while (ports.size < wanted) {
            val line = lines.readLine() ?: break
            Regex("""(\w+) on 127\.0\.0\.1:(\d+)""").find(line)?.let { ports[it.groupValues[1]] = it.groupValues[2].toInt() }
        }
        if (ports.size < wanted) { stop(); error("device.py did not start") }
    }

    fun stop() {
        try {
            // the app hears of it now, while this test's activities still stand
            if (System.getProperty("sixo.adb.server.port") != null) AdbServerForTests.disconnect(serial)
        } finally {
            // what device.py started ends with it
            val children = process.descendants().toList()
            process.destroy()
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
            children.forEach { it.destroyForcibly() }
            // symlinks are deleted, not followed
            if (ownDir) Files.walk(dir.toPath()).use { w -> w.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
    }

    companion object {
        private val LOG = ProcessBuilder.Redirect.appendTo(File("target/device-stand-in.log"))

        fun start(dir: File? = null, vararg extraArgs: String): DeviceStandIn =
            if (dir != null) DeviceStandIn(dir, false, *extraArgs)
            else DeviceStandIn(Files.createTempDirectory("device").toFile(), true, *extraArgs)
    }
}
