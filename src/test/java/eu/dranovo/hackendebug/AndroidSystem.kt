package eu.dranovo.hackendebug

import android.app.Activity
import android.app.Application
import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system's part that Robolectric leaves out: opens the app through the manifest's launcher
 * activity and on to the activity it starts; creates each service the app starts (once per test's
 * application) and hands it every start command. Services are never destroyed: several end their
 * process in onDestroy, which here would be the JVM. Robolectric delivers the broadcasts as the main
 * looper runs.
 */
object AndroidSystem {
    private val services = HashMap<String, Service>()
    private var app: Application? = null
    private var startId = 0

    /** Taps the launcher icon: the launcher activity (the consent gate) forwards to MainActivity. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): MainActivity {
        val ctx = RuntimeEnvironment.getApplication()
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val gate = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        val next = shadowOf(gate).nextStartedActivity!!
        check(gate.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** Runs the app (main looper, its clock in step, started services) until [done] or the timeout. */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            startServices()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        val ctx = RuntimeEnvironment.getApplication()
        if (ctx !== app) { services.clear(); app = ctx }
        while (true) {
            val intent = shadowOf(ctx).nextStartedService ?: return
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
    }
}
