package eu.dranovo.hackendebug

import android.content.Intent
import android.os.Looper
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.utils.PreferenceProvider
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's adb server for tests: started once per JVM by creating AdbServerService as the system
 * would (its onCreate runs the blocking adbStart on a worker; the service is never destroyed, since
 * its onDestroy exits the process). Debian's adb server gets a free port; the front stays on 5040,
 * where the app's code connects. Each later test gets the server's client token back in its
 * preferences (Robolectric clears them between tests), and a server that lists no device: what an
 * earlier test left connected is disconnected first.
 */
object AdbServerForTests {
    /** The actions AdbServerService broadcast until the server was up. */
    var startActions: List<String> = emptyList()
        private set
    private var token: String? = null

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val known = token
        if (known != null) {
            PreferenceProvider.getSharedPreferences(app, AdbServerService.CLIENT_TOKEN_PREFS).edit()
                .putString(AdbServerService.CLIENT_TOKEN_KEY, known).apply()
            adb("devices").lines().drop(1).filter { '\t' in it }.forEach { disconnect(it.substringBefore('\t')) }
            return
        }
        System.setProperty("sixo.adb.server.port", ServerSocket(0).use { it.localPort }.toString())
        Robolectric.buildService(AdbServerService::class.java).create()
        awaitBroadcast(AdbServerService.ACTION_ADB_STARTED, 30_000)
        startActions = AndroidSystem.broadcasts().map { it.action!! }
        token = AdbServerService.getClientToken(app)
    }

    /** Disconnects [serial] from the app's adb server, and runs the app until it heard of it. */
    fun disconnect(serial: String) {
        adb("disconnect", serial)
        AndroidSystem.runUntil(3_000) { AndroidSystem.broadcasts().any { it.action == AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED && it.getStringExtra(AdbServerService.KEY_SERIAL) == serial } }
    }

    /** Runs Debian's adb client against the app's adb server, and returns its output. */
    private fun adb(vararg args: String): String {
        val process = ProcessBuilder(listOf("adb", "-P", System.getProperty("sixo.adb.server.port")) + args).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    /** Runs the main looper until a broadcast with this action was sent (in this test), and returns it. */
    fun awaitBroadcast(action: String, timeoutMs: Long = 20_000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            AndroidSystem.broadcasts().lastOrNull { it.action == action }?.let { return it }
            Thread.sleep(50)
        }
        error("no broadcast $action within $timeoutMs ms")
    }
}
