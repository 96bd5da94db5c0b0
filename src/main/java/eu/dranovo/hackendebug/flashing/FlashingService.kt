/*
 * Runs fastboot or adb commands sent to it as started-service intents and reports what they print
 * through broadcasts limited to this app's package. Each intent carries a string-array command and
 * an optional AndroidDevice. processCommand weighs these against the attached USB devices and
 * picks fastboot on a UsbDevice, fastboot with no device, or the adb client. The native layer is
 * set up once, lazily, before the first command. Plain requests broadcast each fastboot result as
 * it arrives. Sync requests collect all results under a mutex and send one combined broadcast.
 */
package eu.dranovo.hackendebug.flashing

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.system.Os
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.logException
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FlashingService : Service() {

    companion object {
        internal const val TAG = "FlashingService"
        /**
         * PROCESS_COMMAND broadcasts every fastboot result on its own, while PROCESS_COMMAND_SYNC
         * sends one combined broadcast per fastboot run.
         */
        internal val ACTION_PROCESS_COMMAND = "FlashingService.process.command"
        internal val ACTION_PROCESS_COMMAND_SYNC = "FlashingService.process.command.sync"

        internal val ACTION_COMMAND_RESULT = "FlashingService.command.result"
    }

    private val scope = MainScope()

    @Volatile
    var lastCommand = ""

    /**
     * Built on the first adb command only, so pure fastboot use never creates an AdbClient.
     */
    private val adbClient by lazy {
        AdbClient(AdbServerService.getClientToken(this))
    }

    /**
     * Each callback becomes its own broadcast, with a null result sent as an empty string.
     */
    private val fastbootResultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "fastboot result received: $result")
            run {
                val intent = Intent(ACTION_COMMAND_RESULT)
                intent.setPackage(packageName)
                intent.putExtra("key.result", result ?: "")
                intent.putExtra("key.command", lastCommand)
                sendBroadcast(intent)
            }
        }
    }

    /**
     * Filled by fastbootResultListenerSync. It is cleared at the start of each sync run and joined
     * after execFastboot returns, all inside syncMutex.
     */
    private val resultSync = ArrayList<String>()

    private val syncMutex = Mutex()

    /**
     * Null results are dropped here rather than stored as empty lines.
     */
    private val fastbootResultListenerSync = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "fastboot result receive syncd: $result")
            if (result != null)
                resultSync.add(result)
        }
    }


    /**
     * Evaluated once, on the first command that reaches it, and the outcome is cached. If setup
     * throws, false is kept and commands still go ahead.
     */
    private val nativeInitialized by lazy {
        try {
            initNativeSync()
            true
        } catch (e: Exception) {
            Log.d(TAG, "Could not initialize native part: $e")

            logException(e)
            false
        }
    }

    /**
     * Intents with any other action, or a null intent, start no work. Both branches move the work
     * onto IO threads so the main thread returns at once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent?.action == ACTION_PROCESS_COMMAND -> {
                scope.launch(Dispatchers.IO) {
                    try {
                        val initialized = nativeInitialized
                        Log.d(TAG, "native part initialized: $initialized")

                        processCommand(intent!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logException(e)
                    }
                }
            }
            intent?.action == ACTION_PROCESS_COMMAND_SYNC -> {
                scope.launch(Dispatchers.IO) {
                    try {
                        val initialized = nativeInitialized
                        Log.d(TAG, "native part initialized: $initialized")

                        processCommand(intent!!, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logException(e)
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Routing example: with two USB devices and a selected serial "X", only the device whose
     * serialNumber is "X" is used, through fastboot if it reports as a fastboot device and
     * otherwise through adb. If no serial matches, nothing runs and nothing is broadcast.
     */
    private fun processCommand(intent: Intent, sync: Boolean = false) {
        Log.d(TAG, "processing fastboot intent: $intent")
        // A missing "key.command" throws here, and the try in onStartCommand catches and logs it.
        val command = intent.getStringArrayExtra("key.command")!!
        val device = if (intent.hasExtra("key.android.device")) {
            intent.getParcelableExtra<AndroidDevice>("key.android.device")
        } else {
            null
        }

        Log.d(TAG, "processing fastboot device: $device")

        // With no device or the "No device connected" placeholder, fastboot runs without a specific
        // USB device.
        if (device == null || device.device?.contains("No device connected") == true) {
            if (!sync) {
                processFastbootCommand(null, *command)
            } else {
                processFastbootCommandSync(null, *command)
            }
            return
        }

        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        val list = manager.deviceList.values

        // With exactly one USB device, the serials are only logged and never compared, so that
        // device is used whatever was selected.
        if (list.size == 1) {
            val usbDevice = list.first()
            Log.d(
                TAG, "processing fastboot only one device: ${usbDevice.serialNumber} vs ${device?.serial}"
            )

            if (AdbServerService.isFastbootDevice(
                    manager,
                    usbDevice
                )
            ) {

                if (!sync) {
                    processFastbootCommand(usbDevice, *command)
                } else {
                    processFastbootCommandSync(usbDevice, *command)
                }

            } else {
                // adb ignores the sync flag and always sends a single broadcast.
                processAdbCommand(device, *command)
            }

        } else if (list.size > 1) {
            // multiple devices connected
            Log.d(TAG, "processing fastboot more devices ${list.size}")
            for (usbDevice in list) {

                val fastbootDevice = AdbServerService.isFastbootDevice(
                    manager,
                    usbDevice
                )

                val serial = device?.serial
                if (serial != null && !serial.isBlank()) {
                    // a device was selected, only the USB device with the same serial is used
                    if (usbDevice.serialNumber == serial) {
                        if (fastbootDevice) {
                            if (!sync) {
                                processFastbootCommand(usbDevice, *command)
                            } else {
                                processFastbootCommandSync(usbDevice, *command)
                            }
                        } else {
                            processAdbCommand(device, *command)
                        }
                        return
                    }
                    // A selected serial that does not match this device skips it, even if it is a
                    // fastboot device.
                    continue
                }

                // if the device did not come here from UI device selection, then try to use fastboot on it
                if (fastbootDevice) {
                    if (!sync) {
                        processFastbootCommand(usbDevice, *command)
                    } else {
                        processFastbootCommandSync(usbDevice, *command)
                    }
                    return
                }
            }
        } else {
            // no USB detected - a wifi device connected?
            Log.d(TAG, "adb device connected through wifi?")
            // An empty USB list means the command goes to adb with the given device.
            processAdbCommand(device, *command)
        }
    }

    private fun processFastbootCommand(device: UsbDevice?, vararg commands: String) {
        // Set before the launch so the listener can tag results with this command. A later command
        // may overwrite it while this run is still reporting.
        lastCommand = commands.joinToString(" ")
        scope.launch(Dispatchers.IO) {
            if (device != null) {
                val manager = getSystemService(Context.USB_SERVICE) as UsbManager
                AdbServerService.execFastboot(
                    fastbootResultListener,
                    manager,
                    device,
                    *commands
                )
            } else {
                AdbServerService.execFastboot(
                    fastbootResultListener,
                    *commands
                )
            }
        }
    }

    private fun processFastbootCommandSync(device: UsbDevice?, vararg commands: String) {
        // collected results are broadcast together once execution finishes
        scope.launch(Dispatchers.IO) {
            // The lock keeps one sync run at a time, so the clear, the collection and the final
            // join of resultSync cannot interleave with another run.
            syncMutex.withLock {
            lastCommand = commands.joinToString(" ")
            resultSync.clear()
            if (device != null) {
                val manager = getSystemService(Context.USB_SERVICE) as UsbManager
                AdbServerService.execFastboot(
                    fastbootResultListenerSync,
                    manager,
                    device,
                    *commands
                )
            } else {
                AdbServerService.execFastboot(
                    fastbootResultListenerSync,
                    *commands
                )
            }

            val intent = Intent(ACTION_COMMAND_RESULT)
            intent.setPackage(packageName)
            // Collected lines are joined with newlines, e.g. ["OKAY", "Finished"] becomes
            // "OKAY\nFinished".
            intent.putExtra("key.result", resultSync.joinToString(separator = "\n"))
            intent.putExtra("key.command", lastCommand)
            sendBroadcast(intent)
            }
        }
    }

    /**
     * Runs on the coroutine that called processCommand. The command array is joined with spaces
     * for the "key.command" extra.
     */
    private fun processAdbCommand(device: AndroidDevice?, vararg command: String) {
        val result = adbClient.execAdbCommand(device, *command)
        Log.d(
            TAG,
            "processing ${command.joinToString(" ")} - for device ${device?.serial} - result=$result"
        )
        val intent = Intent(ACTION_COMMAND_RESULT)
        intent.setPackage(packageName)
        intent.putExtra("key.result", result)
        intent.putExtra("key.command", command.joinToString(" "))
        sendBroadcast(intent)
    }


    /**
     * Binding is refused, so the service is reached only through startService intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // Ends the whole process, not just the service, which also stops any coroutines still
        // running in scope.
        exitProcess(0)
    }

    /**
     * Native.init runs first, then TMPDIR is set for the process, and then the same directory is
     * passed to the native fastboot code.
     */
    private fun initNativeSync(): Unit {
        Native.init()
        val fastbootDir = getFastbootDir()
        Os.setenv("TMPDIR", fastbootDir, true)

        Native.setFastbootTmpDir(fastbootDir)
    }

    private fun getFastbootDir(): String {
        val file = File(cacheDir.absoluteFile, "fastboot_tmp")
        try {
            // Failures are only printed, and the path is returned even if the directory could not
            // be created.
            file.mkdirs()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // We have to make sure that the string does not end with '/'
        return file.absolutePath.removeSuffix("/")
    }
}
