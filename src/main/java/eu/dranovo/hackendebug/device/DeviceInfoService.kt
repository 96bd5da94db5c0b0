/*
 * Collects information about an Android device by running adb shell commands through a lazily
 * created AdbClient, then broadcasts the results as lists of label/value pairs under five keys.
 * Each intent runs on the IntentService worker thread, and onHandleIntent brackets the work with
 * processing-started and processing-finished broadcasts. The `started` flag, guarded by `lock`,
 * tells onDestroy whether an intent is still being handled; if so, it removes the foreground
 * notification and ends the process after 250 ms. Both the state broadcasts and the result
 * broadcast are limited to the app's own package.
 */
package eu.dranovo.hackendebug.device

import android.app.IntentService
import android.content.Intent
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.bytesToHumanReadable
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import kotlin.system.exitProcess

class DeviceInfoService() : IntentService("DeviceInfoService") {

    /**
     * True only while onHandleIntent is running. Volatile lets onDestroy on the main thread check
     * it cheaply without the lock, then check it again under `lock`.
     */
    @Volatile
    private var started = false

    private val lock = Object()

    /**
     * The native libraries are loaded in this order and Native.init runs before the client is
     * built. This happens on first access, which is usually the first execAdbCommand call on the
     * worker thread.
     */
    private val adbClient: AdbClient by lazy {
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger")
        Native.init()
        AdbClient(AdbServerService.getClientToken(this))
    }

    /**
     * This overload and the two-argument one below both hand the start id to the same helper
     * before calling super, so whichever one the platform calls gets the same handling.
     */
    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")
        // Sent first, so listeners hear that the service finished even if the process is ended
        // shortly after.
        notifyStateChanged(ACTION_SERVICE_FINISHED)

        // Still busy with an intent: terminate the process shortly after
        if (started) {
            // Checked again while holding the lock, so the decision matches the worker's state.
            // onHandleIntent can only clear the flag inside the same lock.
            synchronized(lock) {
                if (started) {
                    Log.d(TAG, "forcing System.exit()")
                    try {
                        // Any failure is ignored so that the delayed exit below is still
                        // scheduled.
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } catch (e: Exception) {
                    }
                    // The 250 ms delay gives onDestroy and the client-teardown thread below time
                    // to start before exitProcess(0) kills the process.
                    Thread {
                        Thread.sleep(250)
                        exitProcess(0)
                    }.start()
                }
            }
        }
        // The client is torn down off the main thread. Failures are only printed.
        Thread {
            try {
                adbClient.destroyAdbClient()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    override fun onHandleIntent(intent: Intent?) {
        // Set under the lock so that onDestroy's locked re-check sees an intent in progress.
        synchronized(lock) {
            started = true
        }
        notifyStateChanged(ACTION_PROCESSING_STARTED)
        Log.d(TAG, "Handling intent " + intent!!.action)
        // Only ACTION_GET_DEVICE_INFO does any work. Any other action still produces the started
        // and finished broadcasts.
        when (intent.action) {
            ACTION_GET_DEVICE_INFO -> sendDeviceInfo(intent)
        }
        notifyStateChanged(ACTION_PROCESSING_FINISHED)
        synchronized(lock) {
            started = false
        }
    }

    private fun notifyStateChanged(action: String) {
        val intent = Intent(action)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun sendDeviceInfo(intent: Intent?) {
        val resultIntent = Intent(ACTION_DEVICE_INFO)
        resultIntent.setPackage(packageName)

        // When the extra is missing, `device` is null and that null is passed to every
        // execAdbCommand call below.
        val device: AndroidDevice? = if (intent!!.hasExtra("key.android.device")) {
            intent.getParcelableExtra<AndroidDevice>("key.android.device")
        } else null

        Log.d(TAG, "get info about: $device")

        // The collectors run one after another in this order, each issuing its own adb commands.
        // KEY_CPU_INFO carries getHwInfo's CPU, ABI and memory entries. A collector with nothing
        // to report adds an empty list rather than leaving the key out.
        resultIntent.putExtra(KEY_STATUS_INFO, getStatusInfo(device))
        resultIntent.putExtra(KEY_ANDROID_INFO, getAndroidInfo(device))
        resultIntent.putExtra(KEY_CPU_INFO, getHwInfo(device))
        resultIntent.putExtra(KEY_DISPLAY_INFO, getDisplayInfo(device))
        resultIntent.putExtra(KEY_BATTERY_INFO, getBatteryInfo(device))
        // If sending fails, the error is logged and swallowed, so onHandleIntent still goes on to
        // broadcast processing finished.
        try {
            sendBroadcast(resultIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    private fun getAndroidInfo(device: AndroidDevice?): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        // Each property is added only when the output is not blank, and it is stored trimmed.
        val version = adbClient.execAdbCommand(device, "shell", "getprop ro.build.version.release")
        if (version != null && version.trim().length > 0)
            result.add(Pair("Android version", version.trim()))

        val sdk = adbClient.execAdbCommand(device, "shell", "getprop ro.build.version.sdk")
        if (sdk != null && sdk.trim().length > 0)
            result.add(Pair("SDK version", sdk.trim()))

        val androidId = adbClient.execAdbCommand(device, "shell", "settings get secure android_id")
        // Output that contains the error texts "Invalid namespace" or "Bad arguments" is dropped
        // rather than shown as an ID.
        if (androidId != null && androidId.length > 0 && !androidId.contains("Invalid namespace") && !androidId.contains(
                "Bad arguments"
            )
        )
            result.add(Pair("Android ID", androidId.trim()))

        val kernel = adbClient.execAdbCommand(device, "shell", " cat /proc/version")
        if (kernel != null && kernel.trim().length > 0 && !kernel.contains("No such file"))
            result.add(Pair("Kernel", kernel.trim()))

        return result
    }

    /**
     * Each section sits in its own try block, so a failure in one still lets the later sections
     * add their entries. The CPU temperature section only prints its exception.
     */
    private fun getStatusInfo(device: AndroidDevice?): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        try {
            val batteryDump = adbClient.execAdbCommand(device, "shell", "dumpsys battery")
            if (batteryDump != null && batteryDump.trim().length > 0) {
                val lines = batteryDump.lines()

                var levelStep: Int? = null
                for (line in lines) {
                    // Only the first line whose trimmed text starts with "level:" is used. For
                    // example, "  level: 85" gives 85 and the entry "85%". A non-numeric value
                    // leaves no entry.
                    if (line.trim().startsWith("level:")) {
                        levelStep = line.split(":").getOrNull(1)?.trim()?.toIntOrNull()
                        break
                    }
                }
                if (levelStep != null) {
                    result.add(Pair("Battery", "$levelStep%"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }

        try {
            val df = adbClient.execAdbCommand(device, "shell", "df /data")
            if (df != null && df.trim().length > 0) {
                // Line index 1 is the first data row after df's header. Fields 1 and 2 are read as
                // total and used kilobytes. A size that is not a plain integer, such as one with a
                // unit suffix, makes toLongOrNull return null, and the entry is skipped.
                val line = df.lines().getOrNull(1)?.trim()
                val fields = line?.split(Regex("\\s+"))
                if (fields != null && fields.size >= 4) {
                    val totalKb = fields[1].toLongOrNull()
                    val usedKb = fields[2].toLongOrNull()
                    // Requiring totalKb > 0 prevents a division by zero in the percentage below.
                    if (totalKb != null && usedKb != null && totalKb > 0) {
                        val totalBytes = totalKb * 1024
                        val usedBytes = usedKb * 1024
                        // Integer division truncates. For example, total 1000000 KB and used
                        // 333333 KB give 33%.
                        val percent = (usedBytes * 100 / totalBytes).toInt()
                        val humanReadable =
                            "${bytesToHumanReadable(totalBytes)} | ${bytesToHumanReadable(usedBytes)} ($percent%) | ${
                                bytesToHumanReadable(totalBytes - usedBytes)
                            }"
                        result.add(Pair("Storage (Total | Used | Free)", humanReadable))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }

        try {
            val meminfo = adbClient.execAdbCommand(device, "shell", "cat /proc/meminfo")
            if (meminfo != null && meminfo.trim().length > 0) {
                var totalKb: Long? = null
                var availKb: Long? = null

                // Lines such as "MemTotal:   3800000 kB" split on whitespace into the label, the
                // number and the unit, so index 1 holds the kilobyte count.
                for (line in meminfo.lines()) {
                    if (line.startsWith("MemTotal:")) {
                        totalKb = line.split(Regex("\\s+")).getOrNull(1)?.toLongOrNull()
                    } else if (line.startsWith("MemAvailable:")) {
                        availKb = line.split(Regex("\\s+")).getOrNull(1)?.toLongOrNull()
                    }
                }

                // Fall back to MemFree when MemAvailable is missing
                if (availKb == null) {
                    // MemFree is used only when no MemAvailable line could be parsed.
                    val memFree = meminfo.lines().firstOrNull { it.startsWith("MemFree:") }
                    if (memFree != null) {
                        availKb = memFree.split(Regex("\\s+")).getOrNull(1)?.toLongOrNull()
                    }
                }

                if (totalKb != null && availKb != null && totalKb > 0) {
                    val totalBytes = totalKb * 1024
                    val availBytes = availKb * 1024
                    // Used memory is total minus available. For example, total 4000000 KB and
                    // available 1000000 KB give 75%.
                    val usedBytes = totalBytes - availBytes
                    val percent = (usedBytes * 100 / totalBytes).toInt()
                    val humanReadable =
                        "${bytesToHumanReadable(totalBytes)} | ${bytesToHumanReadable(usedBytes)} ($percent%) | ${
                            bytesToHumanReadable(availBytes)
                        }"
                    result.add(Pair("RAM (Total | Used | Free)", humanReadable))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }

        try {
            val temp = adbClient.execAdbCommand(device, "shell", "cat /sys/class/thermal/thermal_zone0/temp")
            if (temp != null && temp.trim().length > 0) {
                val tempValue = temp.trim().toIntOrNull()
                if (tempValue != null && tempValue > 0) {
                    // The value is treated as millidegrees and truncated, so 45678 becomes "45°C".
                    // Zero or negative readings are skipped.
                    val celsius = tempValue / 1000
                    result.add(Pair("CPU Temp", "${celsius}°C"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val uptime = adbClient.execAdbCommand(device, "shell", "cat /proc/uptime")
            if (uptime != null && uptime.trim().length > 0) {
                // The first field of /proc/uptime is seconds since boot. For 200000.5 s, days = 2,
                // hours = 27200.5 / 3600 = 7, and minutes = 2000.5 / 60 = 33, giving "2d 7h 33m".
                // Zero days and zero hours give just "33m".
                val seconds = uptime.trim().split(" ").getOrNull(0)?.toDoubleOrNull()
                if (seconds != null) {
                    val days = (seconds / 86400).toInt()
                    val hours = ((seconds % 86400) / 3600).toInt()
                    val minutes = ((seconds % 3600) / 60).toInt()
                    var uptimeStr = ""
                    if (days > 0) uptimeStr += "${days}d "
                    if (hours > 0 || days > 0) uptimeStr += "${hours}h "
                    uptimeStr += "${minutes}m"
                    result.add(Pair("Uptime", uptimeStr.trim()))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }

        return result
    }

    /**
     * The whole dump becomes one entry, cut to its first 30000 characters.
     */
    private fun getBatteryInfo(device: AndroidDevice?): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        val batteryDump = adbClient.execAdbCommand(device, "shell", "dumpsys battery")
        if (batteryDump != null && batteryDump.trim().length > 0)
            result.add(Pair("Battery details", batteryDump.trim().take(30000)))
        else
            return result

        return result
    }

    private fun getDisplayInfo(device: AndroidDevice?): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        // A null result counts as empty. The warning reports the untruncated length before the
        // dump is cut to 30000 characters.
        val displayDump = adbClient.execAdbCommand(device, "shell", "dumpsys display") ?: ""

        if (displayDump.length > 30000) Log.w(TAG, "Too much info dumped by display! " + displayDump.length)

        if (displayDump.trim().length > 0)
            result.add(Pair("Display details", displayDump.trim().take(30000)))
        else
            return result

        return result
    }

    /**
     * The raw text of each source is stored unparsed. /proc/meminfo is read again here, separately
     * from getStatusInfo.
     */
    private fun getHwInfo(device: AndroidDevice?): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        val cpu = adbClient.execAdbCommand(device, "shell", "cat /proc/cpuinfo")
        if (cpu != null && cpu.trim().length > 0)
            result.add(Pair("CPU", cpu.trim()))

        val abi = adbClient.execAdbCommand(device, "shell", "getprop ro.product.cpu.abilist")
        if (abi != null && abi.trim().length > 0)
            result.add(Pair("ABI", abi.trim()))

        val meminfo = adbClient.execAdbCommand(device, "shell", "cat /proc/meminfo")
        if (meminfo != null && meminfo.trim().length > 0)
            result.add(Pair("Memory", meminfo.trim()))

        return result
    }

    /**
     * Receivers must match these action strings exactly. The three state actions are sent by
     * notifyStateChanged, and the KEY_ values name the extras of the ACTION_DEVICE_INFO broadcast.
     */
    companion object {
        private const val TAG = "DeviceInfoService"
        const val ACTION_GET_DEVICE_INFO = "eu.dranovo.hackendebug.full.deviceinfoservice.get.device.info"
        const val ACTION_DEVICE_INFO = "eu.dranovo.hackendebug.full.deviceinfoservice.device.info"
        const val ACTION_PROCESSING_STARTED = "eu.dranovo.hackendebug.full.filemanagerservice.processing.started"
        const val ACTION_PROCESSING_FINISHED = "eu.dranovo.hackendebug.full.filemanagerservice.processing.finished"
        const val ACTION_SERVICE_FINISHED = "eu.dranovo.hackendebug.full.filemanagerservice.finished"
        const val KEY_ANDROID_INFO = "key.android.info"
        const val KEY_CPU_INFO = "key.cpu.info"
        const val KEY_DISPLAY_INFO = "key.display.info"
        const val KEY_BATTERY_INFO = "key.battery.info"
        const val KEY_STATUS_INFO = "key.status.info"
    }
}
