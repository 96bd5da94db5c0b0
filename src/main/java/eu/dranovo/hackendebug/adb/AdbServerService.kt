/*
 * Runs an Android service that hosts a native ADB server inside this process, reports its state,
 * and sorts attached USB devices into adb devices and fastboot devices. onCreate registers two
 * receivers, broadcasts ACTION_ADB_STARTING and calls launchServerAsync. One coroutine polls
 * isAdbServerRunning until it reports online, and another blocks in adbStart, broadcasting
 * ACTION_ADB_FINISHED once that returns. Native callbacks, USB attach, detach and permission
 * events, and commands sent through onStartCommand all end up as broadcasts limited to this
 * package. serverOnline and fastbootDevices are shared between IO coroutines and the main thread,
 * and onDestroy ends the whole process.
 */
package eu.dranovo.hackendebug.adb

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.system.Os
import android.util.Log

import eu.dranovo.hackendebug.Constants
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.createNotificationChannel
import eu.dranovo.hackendebug.utils.createServerRunningNotification
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.startForegroundCompat
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import eu.dranovo.hackendebug.utils.stopServiceWithNotification
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_SERVER_RUNNING
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_STATUS_CHANGED

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onDestroy exits the process, so stopping this service stops every other component in the same
 * process.
 */
class AdbServerService : Service() {

    companion object {
        /**
         * Extra key that holds the device serial in the ACTION_ADB_DEVICE_CONNECTED and
         * ACTION_ADB_DEVICE_DISCONNECTED broadcasts.
         */
        const val KEY_SERIAL = "key_serial"

        const val ACTION_QUIT_APP = "eu.dranovo.hackendebug.action.QUIT_APP"
        const val CODE_QUIT_APP = 1234511

        const val ACTION_REGISTER_DNS_SERVICE = "action.adb.REGISTER_DNS_SERVICE"
        const val DNS_SERVICE_NAME = "bugjaeger_ps"
        const val KEY_DNS_SERVICE_NAME = "key.dns.service.name"
        const val KEY_DNS_SERVICE_PORT = "key.dns.service.port"

        /**
         * Each of these actions is sent with setPackage(packageName), so only this app receives
         * them. CONNECTED, DISCONNECTED and FATAL_ERROR come from the native listeners, STARTED
         * from the polling coroutine, FINISHED from the adbStart coroutine and from onDestroy, and
         * STARTING from onCreate.
         */
        const val ACTION_ADB_DEVICE_CONNECTED = "action.adb.device.connected"
        const val ACTION_ADB_DEVICE_DISCONNECTED = "action.adb.device.disconnected"
        const val ACTION_ADB_FATAL_ERROR = "action.adb.device.fatal.error"
        const val ACTION_ADB_FINISHED = "action.adb.finished"
        const val ACTION_ADB_STARTED = "action.adb.started"
        const val ACTION_ADB_STARTING = "action.adb.starting"

        /**
         * ACTION_GET_SERVER_STATE arrives through onStartCommand. It is answered with an
         * ACTION_SERVER_STATE broadcast that carries serverOnline under "key.result".
         */
        const val ACTION_GET_SERVER_STATE = "action.get.server.state"
        const val ACTION_SERVER_STATE = "action.server.state"
        const val ACTION_REFRESH_USB_DEVICES = "action.refresh.usb.devices"

        /**
         * Both broadcasts carry an AndroidDevice under "key.android.device", with isFastboot and
         * isNew set.
         */
        const val ACTION_FASTBOOT_DEVICE_CONNECTED = "action.fastboot.device.connected"
        const val ACTION_FASTBOOT_DEVICE_DISCONNECTED = "action.fastboot.device.disconnected"

        private const val TAG = "AdbServerService"
        /**
         * Preference file and key that hold the client token passed to adbStart. The token is
         * CLIENT_TOKEN_LENGTH characters long.
         */
        val CLIENT_TOKEN_PREFS = "client_token_prefs"
        val CLIENT_TOKEN_KEY = "client_token_key"
        val CLIENT_TOKEN_LENGTH = 10

        /**
         * Fixed names inside cacheDir, so every file-based fastboot run deletes and recreates the
         * same two files.
         */
        private const val FASTBOOT_OUT_FILE = "stdout.out"
        private const val FASTBOOT_ERR_FILE = "stderr.out"

        /**
         * The PendingIntent built in requestUsbPermission and the usbReceiver filter both use this
         * action, so the permission result reaches usbReceiver.
         */
        private const val ACTION_USB_PERMISSION = "eu.dranovo.remcam.USB_PERMISSION"

        private const val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"

        /**
         * pauseResumeReceiver picks up this broadcast and may move the server into the foreground.
         * Failures to send are only printed.
         */
        fun tryNotifyAppPaused(context: Context) {
            try {
                context.sendBroadcast(Intent(Constants.ACTION_APP_PAUSED).setPackage(context.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Counterpart of tryNotifyAppPaused; pauseResumeReceiver reacts by removing the foreground
         * notification.
         */
        fun tryNotifyAppResumed(context: Context) {
            try {
                context.sendBroadcast(Intent(Constants.ACTION_APP_RESUMED).setPackage(context.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Gets its output through files rather than a return value. The native call writes stdout
         * and stderr to the two paths, and this method reads both back.
         */
        @Throws(IOException::class)
        private fun execFastboot(
            context: Context,
            connection: UsbDeviceConnection,
            device: UsbDevice,
            vararg command: String
        ): String {
            // A null serial number becomes an empty string before it is passed to native code.
            val serial = device.serialNumber ?: ""
            // Deleting and recreating the file first means leftover output from an earlier run is
            // never read back.
            val stdoutFile = File(context.cacheDir, FASTBOOT_OUT_FILE).apply {
                delete()
                parentFile.mkdirs()
                createNewFile()
            }

            val stderrFile = File(context.cacheDir, FASTBOOT_ERR_FILE).apply {
                delete()
                parentFile.mkdirs()
                createNewFile()
            }


            Log.d(TAG, "Java Serial test=$serial")
            execFastboot(
                stdoutFile.absolutePath,
                stderrFile.absolutePath,
                connection.fileDescriptor,
                device.deviceName,
                serial,
                *command
            )

            // Joins both streams with a newline. For example, stdout "OKAY" and stderr "finished"
            // give "OKAY\nfinished", and an empty stderr still leaves a trailing newline.
            return stdoutFile.readText() + "\n" + stderrFile.readText()
        }

        /**
         * Polled every 300 ms by the monitor coroutine in launchServerAsync, and checked once
         * before adbStart is called.
         */
        @JvmStatic
        external fun isAdbServerRunning(): Boolean

        @JvmStatic
        external fun startScanning(scanToken: String, servicePort: String, listener: AdbClient.AdbResultListener)

        /**
         * Writes the command output into the two given file paths, using the already opened USB
         * file descriptor.
         */
        @JvmStatic
        private external fun execFastboot(
            stdoutFile: String,
            stderrFile: String,
            connection: Int,
            devpath: String,
            serial: String,
            vararg command: String
        )

        /**
         * Streams output to outputListener instead of writing it to files.
         */
        @JvmStatic
        private external fun execFastbootWithOutputListener(
            outputListener: AdbClient.AdbResultListener,
            connection: Int,
            devpath: String,
            serial: String,
            vararg command: String
        )

        @JvmStatic
        private external fun isFastbootDevice(fd: Int, name: String?, serial: String?): Boolean

        /**
         * The three listener setters are called by initNativeListeners, after Native.init has run.
         */
        @JvmStatic
        external fun setOnConnectedListener(
            listener: AdbClient.AdbResultListener
        )

        @JvmStatic
        external fun setOnDisconnectedListener(
            listener: AdbClient.AdbResultListener
        )

        @JvmStatic
        external fun setOnFatalErrorListener(
            listener: AdbClient.AdbResultListener
        )

        @JvmStatic
        private external fun raiseSignal()

        /**
         * Loops over 0..length-1, so it appends exactly length characters, each picked by
         * SecureRandom from the 62-character pool. For example, a length of 10 gives 62^10
         * possible tokens, and a length of 0 gives an empty string.
         */
        private fun getSecureRandomAscii(length: Int): String {
            val pool = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            val builder: StringBuilder = StringBuilder(length);
            val rnd = SecureRandom()

            for (i in 0..length - 1) {
                builder.append(pool[rnd.nextInt(pool.length)])
            }
            return builder.toString()
        }

        /**
         * Turns any exception from the native probe into false. It leaves the connection open,
         * because registerNewUsbDevice still owns it.
         */
        private fun isFastbootDevice(connection: UsbDeviceConnection, device: UsbDevice) : Boolean {
            return try {
                isFastbootDevice(
                    connection.fileDescriptor, device.deviceName, device.serialNumber
                )
            } catch (e: Exception) {
                logException(e)
                false
            }
        }

        /**
         * Throws if openDevice returns null, for example when permission has not been granted,
         * because of the non-null assertion. The finally block closes the connection even when the
         * native call throws.
         */
        @Throws(IOException::class)
        fun execFastboot(
            context: Context,
            usbManager: UsbManager,
            device: UsbDevice,
            vararg args: String
        ): String {
            Log.d(TAG, "execFastboot() ${args.joinToString(" ")}")
            val connection: UsbDeviceConnection = usbManager.openDevice(device)!!
            try {
                return execFastboot(context, connection, device, *args)
            } finally {
                connection.close()
            }
        }

        /**
         * The exception handler catches every failure, including a null from openDevice hitting
         * the non-null declared type, so they are logged and never reach the caller.
         */
        fun execFastboot(
            listener: AdbClient.AdbResultListener,
            usbManager: UsbManager,
            device: UsbDevice,
            vararg args: String
        ) {
            Log.d(TAG, "execFastboot() ${args.joinToString(" ")}")
            try {
                val connection: UsbDeviceConnection = usbManager.openDevice(device)
                try {
                    execFastbootWithOutputListener(
                        listener,
                        connection.fileDescriptor,
                        device.deviceName,
                        device.serialNumber ?: "",
                        *args
                    )
                } finally {
                    connection.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "execFastboot(): ${e}")
                e.printStackTrace()
            }
        }

        /**
         * For commands that need no device: it passes -1 as the descriptor and "n/a" as both the
         * path and the serial.
         */
        fun execFastboot(
            listener: AdbClient.AdbResultListener, vararg args: String
        ) {
            Log.d(TAG, "execFastboot(nulldevice) ${args.joinToString(" ")}")
            execFastbootWithOutputListener(listener, -1, "n/a", "n/a", *args)
        }

        /**
         * Returns the stored token when it is not blank. A missing value or a read failure falls
         * back to "", which then leads to a new token.
         */
        fun getClientToken(context: Context): String {
            val preferences = PreferenceProvider.getSharedPreferences(context, CLIENT_TOKEN_PREFS)
            val key: String = try {
                preferences.getString(CLIENT_TOKEN_KEY, "")!!
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            if (key.isNotBlank()) {
                return key
            }
            // The new token is returned even if storing it throws. In that case the next call sees
            // no stored value and generates a different token.
            val newToken = getSecureRandomAscii(CLIENT_TOKEN_LENGTH)
            try {
                // apply() writes asynchronously, so the token returns before the write reaches
                // disk.
                preferences.edit()
                    .putString(CLIENT_TOKEN_KEY, newToken)
                    .apply()
                return newToken
            } catch (e: IllegalArgumentException) {
                logException(e)
                e.printStackTrace()
            } catch (e: Exception) {
                logException(IllegalArgumentException("Trying to insert token into ContentResolver ${e.message}"))
                e.printStackTrace()
            }
            return newToken
        }

        /**
         * Returns false when openDevice gives null. Unlike the private overload, it opens and
         * closes its own connection around the probe.
         */
        fun isFastbootDevice(usbManager: UsbManager, device: UsbDevice): Boolean {
            val connection: UsbDeviceConnection = usbManager.openDevice(device) ?: return false
            return try {
                isFastbootDevice(
                    connection.fileDescriptor, device.deviceName, device.serialNumber
                )
            } catch (e: Exception) {
                logException(e)
                false
            } finally {
                connection.close()
            }
        }
    }

    @Volatile
    private var serverOnline: Boolean = false

    /**
     * Owns the open connections of registered fastboot devices until usbReceiver closes and
     * removes them on detach. It is a ConcurrentHashMap because IO coroutines add entries while
     * the main-thread receiver iterates.
     */
    private val fastbootDevices = ConcurrentHashMap<UsbDevice, UsbDeviceConnection>()

    /**
     * Every coroutine of the service runs here. Its isActive flag is what ends the polling loop in
     * launchServerAsync.
     */
    private val scope: CoroutineScope = MainScope()

    private external fun adbStop()

    /**
     * Blocking call: when it returns, launchServerAsync treats the server as stopped.
     */
    private external fun adbStart(sdcard: String, clientToken: String): Boolean

    private external fun initPath(s: String)

    /**
     * isAdbDevice decides which branch registerNewUsbDevice takes, and registerAdbDevice hands the
     * descriptor to native code. That connection is never closed here.
     */
    private external fun isAdbDevice(fd: Int): Boolean

    private external fun registerAdbDevice(fd: Int)

    private val usbManager: UsbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }

    /**
     * Handles the USB permission result and device detach. USB attach is not in its filter; attach
     * intents arrive through onStartCommand.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    if (usbDevice != null) {
                        Log.d(
                            TAG,
                            "tstxy - received permission intent=${
                                intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED,
                                    false
                                )
                            } vs ${usbManager.hasPermission(usbDevice)}"
                        )
                        // Checks hasPermission again instead of trusting EXTRA_PERMISSION_GRANTED.
                        // The log above prints both values.
                        if (usbManager.hasPermission(usbDevice)) {
                            // Opening and probing the device calls native code, so it runs on IO
                            // after Native.init.
                            scope.launch(Dispatchers.IO) {
                                Log.d(
                                    TAG,
                                    "Granted usb permission after request... can register new device: $usbDevice"
                                )
                                Native.init() // Init native library
                                registerNewUsbDevice(usbDevice)
                            }
                        } else {
                            Utils.showLongToast(
                                this@AdbServerService,
                                getString(R.string.no_usb_permission)
                            )
                        }
                    }
                }
                // The detached device in the intent is not read. Instead, each tracked fastboot
                // device is checked by name against the current usbManager.deviceList.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    Log.d(TAG, "Usb device detached")
                    try {
                        val deviceList = usbManager.deviceList
                        // Iterating over the keys keeps working while other threads change the
                        // map, so removing entries during the walk is allowed.
                        val fastbootDeviceIterator =
                            fastbootDevices.keys.iterator() // Iterator is supported
                        // by java ConcurrentHashMap, unlike .filter which creates new map
                        while (fastbootDeviceIterator.hasNext()) {
                            val usbDevice = fastbootDeviceIterator.next()
                            try {
                                if (!deviceList.containsKey(usbDevice.deviceName)) {
                                    val device =
                                        AndroidDevice().apply {
                                            this.device = usbDevice.deviceName
                                            devpath = usbDevice.deviceName
                                            try {
                                                // If reading serialNumber throws, the device name is
                                                // used as the serial.
                                                serial = try {
                                                    usbDevice.serialNumber
                                                } catch (e: Exception) {
                                                    usbDevice.deviceName
                                                }
                                                isFastboot = true
                                                isNew = true
                                                val devIntent = Intent(ACTION_FASTBOOT_DEVICE_DISCONNECTED)
                                                devIntent.putExtra("key.android.device", this)
                                                devIntent.setPackage(packageName)
                                                sendBroadcast(devIntent)
                                                try {
                                                    // The connection is closed before the entry is
                                                    // removed, and a failure to close does not stop the
                                                    // removal.
                                                    fastbootDevices[usbDevice]?.close()
                                                } catch (e: Exception) {
                                                     e.printStackTrace()
                                                }
                                                fastbootDevices.remove(usbDevice)
                                                Log.d(
                                                    TAG,
                                                    "fastboot disconnecting ${usbDevice.deviceName}: $serial (total now: ${fastbootDevices.size}"
                                                )
                                                // Leaves onReceive after the first missing device it
                                                // handles, so each detach broadcast reports at most
                                                // one fastboot disconnect.
                                                return
                                            } catch (e: Exception) {
                                                 e.printStackTrace()
                                            }
                                        }
                                }
                            } catch (e: Exception) {
                                 e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                         e.printStackTrace()
                    }
                    return
                }
            }
        }
    }

    /**
     * Goes through every attached USB device: devices with permission are registered, and the rest
     * get a permission request. A failure on one device is printed and the loop moves on.
     */
    private fun refreshUsbDevices() {
        val deviceEntries: MutableIterator<MutableMap.MutableEntry<String, UsbDevice>>
        try {
            deviceEntries = usbManager.deviceList.entries.iterator()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            while (deviceEntries.hasNext()) {
                val entry = deviceEntries.next()
                if (usbManager.hasPermission(entry.value)) {
                    try {
                        registerNewUsbDevice(entry.value)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        requestUsbPermission(entry.value)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Registers an opened usb device either as adb device or as fastboot device
    private fun registerNewUsbDevice(device: UsbDevice) {
        // A null connection, for example because permission is missing, means nothing is
        // registered. The adb check runs first, so a device is only probed for fastboot when it is
        // not an adb device.
        val connection: UsbDeviceConnection? = usbManager.openDevice(device)
        if (connection != null) {
            if (isAdbDevice(connection.fileDescriptor)) {
                Log.d(TAG, "registering adb device: $device")
                registerAdbDevice(connection.fileDescriptor)
            } else if (isFastbootDevice(connection, device)) {
                // put returns the connection already stored for this device, and that old
                // connection is closed so only the new one stays open.
                fastbootDevices.put(device, connection)?.close()
                Log.d(TAG, "isFastbootDevice=true")
                try {
                    val androidDevice = AndroidDevice()
                    androidDevice.device = device.deviceName
                    androidDevice.devpath = device.deviceName
                    // "(no serial)" is used only when reading the serial throws; a null serial is
                    // passed on as null.
                    androidDevice.serial = try {
                        device.serialNumber
                    } catch (e: Exception) {
                        "(no serial)"
                    }
                    androidDevice.isFastboot = true
                    androidDevice.isNew = true
                    val devIntent = Intent(ACTION_FASTBOOT_DEVICE_CONNECTED)
                    devIntent.putExtra("key.android.device", androidDevice)
                    devIntent.setPackage(packageName)
                    sendBroadcast(devIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    logException(e)
                }
            } else {
                Log.e(TAG, "not recognized as adb or fastboot usb device")
                // Connections to unrecognised devices are closed here. Adb connections stay open
                // for native code, and fastboot connections stay open in fastbootDevices.
                connection.close()
            }
        }
    }

    /**
     * Using deviceId as the request code gives each device its own PendingIntent. The device is
     * put into the intent explicitly, so usbReceiver can read EXTRA_DEVICE from it. FLAG_ONE_SHOT
     * lets the PendingIntent fire only once.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        try {
            val permissionIntent = PendingIntent.getBroadcast(
                this,
                device.deviceId,
                Intent(ACTION_USB_PERMISSION).apply { putExtra(UsbManager.EXTRA_DEVICE, device) },
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            usbManager.requestPermission(device, permissionIntent)
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * Called by native code once a device is connected and authorised, and turned into an
     * ACTION_ADB_DEVICE_CONNECTED broadcast with the serial under KEY_SERIAL.
     */
    private val deviceConnectedListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(serial: String?) {
            Log.d(TAG, "deviceConnectedListener - New device connected and authorized: ${serial}")
            val intent = Intent(ACTION_ADB_DEVICE_CONNECTED)
            intent.setPackage(packageName)
            intent.putExtra(KEY_SERIAL, serial)
            sendBroadcast(intent)

        }
    }

    /**
     * Passes the native error text on under "key.error".
     */
    private val fatalErrorListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(error: String?) {
            Log.d(TAG, "fatalErrorListener: ${error}")
            val intent = Intent(ACTION_ADB_FATAL_ERROR)
            intent.putExtra("key.error", error)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }

    /**
     * Native disconnect callback; it mirrors deviceConnectedListener with
     * ACTION_ADB_DEVICE_DISCONNECTED.
     */
    private val deviceDisconnectedListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(serial: String?) {
            Log.d(TAG, "deviceDisconnectedListener(): Device ${serial} disconnected")
            val intent = Intent(ACTION_ADB_DEVICE_DISCONNECTED)
            intent.putExtra(KEY_SERIAL, serial)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }

    /**
     * Registers usbReceiver for detach and permission results only.
     */
    private fun initUsbReceiver() {
        Log.d(TAG, "Initializing usb receiver")
        // Register receiver for USB permission
        IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
            regRec(this@AdbServerService, usbReceiver, this)
        }
    }

    /**
     * Called from the monitor coroutine after Native.init, so all three callbacks are set from the
     * IO thread.
     */
    private fun initNativeListeners() {
        setOnConnectedListener(deviceConnectedListener)
        setOnDisconnectedListener(deviceDisconnectedListener)
        setOnFatalErrorListener(fatalErrorListener)
    }

    /**
     * Starts two concurrent IO coroutines: one watches the server's state, and the other runs it.
     */
    private fun launchServerAsync() {
        // Monitor isAdbServerRunning() in order to determine when server starts and stops
        scope.launch(Dispatchers.IO) {
            // Os.setenv's third argument controls overwriting: SIXO_ADB_HOMEDIR is always set to
            // cacheDir, while ADB_VENDOR_KEY keeps any value it already has.
            Os.setenv("SIXO_ADB_HOMEDIR", cacheDir.absolutePath, true)
            Os.setenv("ADB_VENDOR_KEY", cacheDir.absolutePath, false)
            Native.init()
            initNativeListeners()
            try {
                // Checks every 300 ms, sends ACTION_ADB_STARTED once and stops. If the server
                // never comes up, the loop runs until the scope is cancelled.
                while (scope.isActive) {
                    if (isAdbServerRunning()) {
                        Log.d(TAG, "server state changed: server online")
                        serverOnline = true
                        val intent = Intent(ACTION_ADB_STARTED)
                        intent.setPackage(packageName)
                        sendBroadcast(intent)
                        break
                    }
                    delay(300)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not determine if server is running")
                e.printStackTrace()
                logException(e)
            }
        }

        // Launch main ADB process
        scope.launch(Dispatchers.IO) {
            Native.init() // init native variables
            // When a server is already running, this coroutine sends nothing. Otherwise adbStart
            // blocks for the server's lifetime, and serverOnline goes back to false afterwards.
            if (!isAdbServerRunning()) {
                adbStart(cacheDir.absolutePath, getClientToken(this@AdbServerService))
                Log.d(TAG, "server state changed: adb server offline?")
                serverOnline = false
                val intent = Intent(ACTION_ADB_FINISHED)
                intent.setPackage(packageName)
                sendBroadcast(intent)
            } else {
                Log.d(TAG, "Somebody called startService(), when server was already started")
            }
        }
    }

    /**
     * Reposts itself on the main looper every 3000 ms, so once called it keeps logging for as long
     * as the process lives.
     */
    fun testIfRunning() {
        Log.d(TAG, "Still running ${System.currentTimeMillis()}")
        Handler(mainLooper)
            .postDelayed({
                testIfRunning()
            }, 3000)
    }

    /**
     * Binding is not supported; clients talk to the service only through start intents and
     * broadcasts.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Receivers are registered before ACTION_ADB_STARTING is broadcast and before the server
     * starts. launchServerAsync sits outside the try block, so it runs even if that setup throws.
     */
    override fun onCreate() {
        super.onCreate()

        try {
            createNotificationChannel(this)
            initUsbReceiver()
            // register broadcast receiver handling pause/resume notifications
            IntentFilter()
                .apply {
                    addAction(Constants.ACTION_APP_PAUSED)
                    addAction(Constants.ACTION_APP_RESUMED)
                }.also {
                    regRec(this, pauseResumeReceiver, it)
                }

            sendBroadcast(Intent(ACTION_ADB_STARTING).setPackage(packageName))
        } catch (e: Exception) {
            logException(e)
        }

        launchServerAsync()

    }

    /**
     * On pause, the server becomes a foreground service only when the "start adb server
     * foreground" preference is true. The preference is read on IO, and startAdbServerForeground
     * is called on Main. On resume, stopForeground(true) removes the notification.
     */
    private val pauseResumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Constants.ACTION_APP_PAUSED -> {
                    scope.launch(Dispatchers.IO) {
                        val preferences = PreferenceProvider.getDefaultSharedPreferences(this@AdbServerService)
                        val keyAdb = getString(R.string.key_start_adb_server_foreground)
                        val serverBackground = preferences.getBoolean(keyAdb, false)
                        if (serverBackground) {
                            withContext(Dispatchers.Main) {
                                startAdbServerForeground()
                            }
                        }
                    }
                }
                Constants.ACTION_APP_RESUMED -> {
                    scope.launch(Dispatchers.IO) {
                        try {
                            stopForeground(true)
                            Log.d(
                                TAG,
                                "MainActivity is foreground again. Don't need to show notification"
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * The two receivers are unregistered in one try block, so if the first call throws, the second
     * is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(usbReceiver)
            unregisterReceiver(pauseResumeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Should we use new thread here?
        Thread {
            sendBroadcast(Intent(ACTION_ADB_FINISHED).setPackage(packageName))
        }.start()
        try {
            val nm: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID_SERVER_RUNNING)
            nm.cancelAll()
            nm.cancel(NOTIFICATION_ID_STATUS_CHANGED)

            Log.d(TAG, "Notifications cancelled")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d(TAG, "ADB server offline")
        try {
            // Failures are ignored because the process exits next anyway.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
        }

        // AdbServerService is supposed to run as indefinitely, therefore if it quits
        // (onDestroy is called), it exits process, so other services go down too
        Thread {
            Thread.sleep(500)
            System.exit(0)
        }.apply { start() }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Constants.ACTION_STOP_FOREGROUND -> {
                stopForeground(true)
            }

            // Moves the service into the foreground with the server-running notification.
            Constants.ACTION_START_FOREGROUND -> {
                startAdbServerForeground()
            }

            ACTION_GET_SERVER_STATE -> {
                Log.d(TAG, "sending server state")
                val intent = Intent(ACTION_SERVER_STATE)
                intent.putExtra("key.result", serverOnline)
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }

            // refreshUsbDevices runs on IO. UnsatisfiedLinkError is an Error, not an Exception, so
            // it needs its own catch to keep a native linking failure from escaping the coroutine.
            ACTION_REFRESH_USB_DEVICES -> {
                scope.launch(Dispatchers.IO) {
                    try {
                        refreshUsbDevices()
                    } catch (e: Exception) {
                        logException(e)
                    } catch (e: UnsatisfiedLinkError) {
                        logException(e)
                    }
                }
            }


            // An attach intent without EXTRA_DEVICE returns early. Devices without permission get
            // a request, and usbReceiver registers them once permission is granted.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val usbDevice: UsbDevice =
                    intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        ?: return START_NOT_STICKY
                if (!usbManager.hasPermission(usbDevice)) {
                    requestUsbPermission(usbDevice)
                } else {
                    scope.launch(Dispatchers.IO) {
                        Log.d(
                            TAG,
                            "Granted usb permission after request... can register new device: $usbDevice"
                        )
                        Native.init()
                        registerNewUsbDevice(usbDevice)
                    }
                }
            }

            // Rebroadcasts the quit action within this package before calling
            // stopServiceWithNotification.
            ACTION_QUIT_APP -> {
                Log.d(TAG, "quiting adb servier")
                sendBroadcast(Intent(ACTION_QUIT_APP).setPackage(packageName))
                stopServiceWithNotification(this)
            }
        }

        return START_NOT_STICKY
    }

    /**
     * The notification id matches the one cancelled in onDestroy.
     */
    private fun startAdbServerForeground() {
        // If startForegroundCompat throws, the failure is only logged and the service keeps
        // running without a foreground notification.
        Log.d(TAG, "Server configured to keep running foreground")
        val notification = createServerRunningNotification(this)
        try {
            startForegroundCompat(
                this@AdbServerService, NOTIFICATION_ID_SERVER_RUNNING, notification
            )
        } catch (e: Exception) {
            Log.e(TAG, "Cannot start AdbServer in foreground: ${e}")
            e.printStackTrace()
        }
    }

    /**
     * The platform calls onTimeout when a foreground service reaches its time limit. Both
     * overloads pass startId to stopServiceAfterForegroundTimeout before calling super.
     */
    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this@AdbServerService, startId)
        super.onTimeout(startId)
    }

    @SuppressLint("NewApi")
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(
            this@AdbServerService, startId
        )
        super.onTimeout(startId, fgsType)
    }

}
