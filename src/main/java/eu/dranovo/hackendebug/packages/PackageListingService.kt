/*
 * Lists the device's installed packages over adb when started with the list action, and broadcasts
 * the text result back to this app's own package. The start intent may name a device and a filter.
 * For any filter other than All, each package is looked up with "pm path" and kept or dropped
 * depending on whether its path starts with "/data/". A volatile flag, set while a listing runs
 * and re-checked under a lock, decides whether onDestroy ends the whole process.
 */
package eu.dranovo.hackendebug.packages

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class PackageListingService : Service() {

	// ADB Client
	val adbClient by lazy {
		// Runs on the first access to adbClient, which happens on the IO dispatcher.
		Native.init()
		AdbClient(AdbServerService.getClientToken(this))
	}

	// Coroutine scope
	lateinit var scope: CoroutineScope

	/**
	 * Written on the IO thread and read in onDestroy on the main thread.
	 */
	@Volatile
	var started = false

	val lock = Object()


	override fun onBind(intent: Intent?): IBinder? {
			return null
	}

	override fun onCreate() {
		super.onCreate()

		// Create Coroutine scope
		scope = MainScope()
	}

	override fun onDestroy() {
		super.onDestroy()

		if (started) {
			synchronized(lock) {
				// Checked again because the coroutine can clear the flag between the first check
				// and getting the lock.
				if (!started) return
				Log.d(TAG, "filter destroying")
				try {
					stopForeground(STOP_FOREGROUND_REMOVE)
				}
				catch (e: Exception) {}
				// Exiting on a separate thread after 250 ms lets onDestroy return first.
				Thread {
					Thread.sleep(250)
					exitProcess(0)
				}.start()
			}
		}

	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

		if (intent?.action == ACTION_LIST_PACKAGES) {

			processListPackages(intent)
		}

		return START_NOT_STICKY
	}


	private fun processListPackages(intent: Intent) {
		scope.launch(Dispatchers.IO) {
			started = true
			val androidDevice: AndroidDevice? = if (intent.hasExtra("key.android.device"))
				intent.getParcelableExtra(
					"key.android.device"
				) else null


			var pkgsRaw = adbClient.execAdbCommand(androidDevice, "shell", "pm list packages")

			Log.d(TAG, "Applying filter ${intent.getSerializableExtra(PackageListingService.KEY_PACKAGE_FILTER)}")
			// Filter packages
			val filter = intent.getSerializableExtra(KEY_PACKAGE_FILTER) as PackageIntentService.PackageFilter?
			if (filter != null && filter != PackageIntentService.PackageFilter.All) {
				val pckgs = pkgsRaw?.split("\n") ?: listOf()
				// The fold rebuilds the listing one line at a time. For example, with Enabled,
				// "package:a" at "/data/app/a" and "package:b" at "/system/b" give "package:a\n".
				pkgsRaw = pckgs.fold("") { acc: String, s: String ->
					if (s.trim().isNotEmpty()) {
						val name = s.trim().removePrefix("package:")

						// This makes one adb call per package. A package whose path query returns
						// null is left out of the result.
						val path = adbClient.execAdbCommand(
							androidDevice,
							"shell",
							"pm",
							"path",
							name
						)?.trim()?.removePrefix("package:") ?: return@fold acc

						Log.d(TAG, "tst package name ${s.trim()}: $path")

						// Skip packages whose install location doesn't match the requested filter
						if ((filter == PackageIntentService.PackageFilter.Enabled && !path.startsWith("/data/"))
							|| (filter == PackageIntentService.PackageFilter.Disabled && path.startsWith("/data/")))
							acc
						else acc + s + "\n"
					}
					else acc
				}
			}

			// Deliver result
			val broadcastIntent = Intent(ACTION_LISTED_PACKAGES)
			broadcastIntent.setPackage(packageName)
			// With a filter applied, a null listing becomes "". Without one, null is passed on as
			// it is.
			broadcastIntent.putExtra(KEY_RESULT, pkgsRaw)
			sendBroadcast(broadcastIntent)

			started = false
		}
	}

	companion object {
		val TAG = "PackageListingService"

		val ACTION_LIST_PACKAGES = "action.list.packages"
		val ACTION_LISTED_PACKAGES = "action.listed.packages"
		val KEY_PACKAGE_FILTER = "key.package.filter"
		val KEY_RESULT = "key.result"
	}
}
