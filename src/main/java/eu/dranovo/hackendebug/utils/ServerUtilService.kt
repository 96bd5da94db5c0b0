/*
 * Runs as an unbound Android service that keeps one ServerExecConnection2 per online ADB device
 * and relays package info received from those devices as broadcasts limited to this app. ADB
 * connect and disconnect broadcasts reach the receiver, which reads the device list through
 * adbClient on IO and then either calls handleDevice or stops and drops stale connections. Start
 * commands ask for package info for a device or tear all connections down. The connections map and
 * the usedPorts list are shared by coroutines on both the main and IO dispatchers, and ports are
 * claimed and released through each connection's onConnected and onDisconnected callbacks.
 */
package eu.dranovo.hackendebug.utils

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps a connection to the server for every online device.
 * One device = one connection to server.
 */
class ServerUtilService: Service() {


    /**
     * ACTION_TARGET_PACKAGE_INFO is the broadcast this service sends; the GET and DISCONNECT_ALL
     * actions are start-command actions read in onStartCommand.
     */
    companion object {
        val TAG = "server_util_service"
        val ACTION_TARGET_PACKAGE_INFO = "server.util.service.ACTION_TARGET_PACKAGE_INFO"
        val ACTION_GET_TARGET_PACKAGE_INFO = "server.util.service.ACTION_GET_TARGET_PACKAGE_INFO"
        val ACTION_DISCONNECT_ALL = "server.util.service.ACTION_DISCONNECT_ALL"
    }


    /**
     * MainScope runs on Dispatchers.Main, so launches here without an explicit dispatcher run on
     * the main thread.
     */
    val scope = MainScope()

    /**
     * Lazy, so the client token is fetched with the service as Context only on first use, after
     * the service exists.
     */
    val adbClient by lazy {
        AdbClient(AdbServerService.getClientToken(this@ServerUtilService))
    }

    /**
     * Keyed by AndroidDevice, so containsKey and the disconnect check depend on that type's
     * equality between map keys and fresh getDeviceList entries.
     */
    var connections = mutableMapOf<AndroidDevice, ServerExecConnection2>()
    /**
     * Ports held by connected sessions; canUsePort checks this list so a new connection does not
     * take a port another one holds.
     */
    val usedPorts = mutableListOf<Int>()

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {

                "action.adb.started" -> {
                }

                "action.adb.device.connected" -> {
                    Log.d(TAG, "dev Connected request")
                    val serial = intent?.getStringExtra("key_serial")
                    Log.d(TAG, "device with serial $serial just connected")

                    scope.launch(Dispatchers.IO) {
                        // Only a device in state "device" whose serial matches the extra and that
                        // has no entry yet is handled, so a repeated broadcast for a tracked
                        // device starts nothing.
                        val onlineDevices = adbClient.getDeviceList().filter {
                            it.stateStr == "device" &&
                            !connections.containsKey(it) &&
                            it.serial == serial
                        }

                        onlineDevices.let {
                            for (device in onlineDevices) {
                                handleDevice(device, true)
                            }
                        }
                    }
                }

                "action.adb.device.disconnected" -> scope.launch {
                    // Only the device list is read on IO; the map and port changes below run back
                    // on the main dispatcher.
                    val onlineDevices = withContext(Dispatchers.IO) {
                        adbClient.getDeviceList().filter {
                            it.stateStr == "device"
                        }
                    }

                    val connectedDeviceList = connections.keys.toList()

                    // Every tracked device missing from the online list is dropped, e.g. tracked
                    // {A, B} with online {A} removes only B.
                    val disconnectedDevices = connectedDeviceList.filter {
                        !onlineDevices.contains(it)
                    }

                    val self = this@ServerUtilService
                    disconnectedDevices.let {
                        for (device in it) {
                            Log.d(TAG, "Removing disconnected device from connections: $device")
                            try {
                                val connection = self.connections[device]
                                // stop runs in its own IO coroutine, so the port release and map
                                // removal below do not wait for it to finish.
                                scope.launch(Dispatchers.IO) {
                                    connection?.stop()
                                }
                                if (connection?.port in self.usedPorts) {
                                    self.usedPorts.remove(connection?.port)
                                }
                                self.connections.remove(device)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }


    override fun onCreate() {
        super.onCreate()

        // Listen for ADB start and device connect/disconnect events
        val filter = IntentFilter().apply {
            addAction("action.adb.started")
            addAction("action.adb.device.connected")
            addAction("action.adb.device.disconnected")
        }
        // From API 33 a runtime-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_GET_TARGET_PACKAGE_INFO -> {
                // A failed extra read becomes null, which processPackageInfoRequest treats as
                // offline and answers with its single-device fallback.
                val dev = try {
                    intent?.getParcelableExtra<AndroidDevice>("key.android.device")
                } catch (e: Exception) {
                    null
                }

                Log.d(TAG, "extended package info requested from $intent for $dev")

                scope.launch {
                    processPackageInfoRequest(dev)
                }

            }

            ACTION_DISCONNECT_ALL -> {

                Log.d(TAG, "disconnecting all")

                scope.launch {
                    // A snapshot is taken and the live map cleared first, so the stops iterate the
                    // copy; each stop runs in turn on IO.
                    val copyOfConnections = connections.toMutableMap()
                    connections.clear()
                    for ((key, value) in copyOfConnections) {
                        withContext(Dispatchers.IO) {
                            Log.d(TAG, "Stopping for device $key")
                            value.stop()
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Started-only service; binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onDestroy() {
        Log.d(TAG, "destroying util service")

        // Unregistering first means no new device events arrive while the remaining connections
        // are being stopped.
        unregisterReceiver(receiver)
        super.onDestroy()

        connections.forEach {
            scope.launch(Dispatchers.IO) {
                it.value.stop()
            }
        }

        Log.d(TAG, "serverutilservice destroyed")
    }


    private suspend fun processPackageInfoRequest(targetDevice: AndroidDevice?) {

        Log.d(TAG, "Try requesting package info (package info request)")
        // A null device counts as offline. Example: the sent device is offline and adb lists
        // exactly one device in state "device", so that one is used; with two online devices
        // nothing is requested.
        val isDevOnline = targetDevice?.stateStr == "device"
        var shouldTryPackageInfo = isDevOnline
        var androidTargetDevice: AndroidDevice? = targetDevice

        if (!isDevOnline) {
            Log.d(TAG, "Device that was sent is not online...try to check if there's a single online device")

            withContext(Dispatchers.IO) {
                val deviceList = adbClient.getDeviceList()

                shouldTryPackageInfo = deviceList.size == 1 && deviceList[0].stateStr == "device"
                Log.d(TAG, "Should try to query package info? = $shouldTryPackageInfo: $deviceList")
                if (shouldTryPackageInfo) {
                    androidTargetDevice = deviceList[0]
                }
            }
        }

        if (shouldTryPackageInfo) {
            Log.d(TAG, "Requesting package info for $androidTargetDevice")
            // Not null here: shouldTryPackageInfo is true only when targetDevice was online or
            // androidTargetDevice was set from deviceList[0].
            handleDevice(androidTargetDevice!!, true)
        }
    }


    /**
     * Reuses or builds the device's connection, stores it, starts it on IO when not running or not
     * connected, and, if asked, passes a package-info request to enqueueCommand. onConnected can
     * also request it once connected, unless a PACKAGE_INFO message has already arrived and set
     * alreadySentPackageInfo.
     */
    internal fun handleDevice(device: AndroidDevice, shouldRequestPackageInfo: Boolean = false) {

        // Start server/connection
        scope.launch(Dispatchers.Main) {
            // Captured by the callbacks below; set from an IO coroutine when a PACKAGE_INFO
            // message arrives and read in onConnected.
            var alreadySentPackageInfo = false
            // When a connection already exists, the callbacks built here are discarded and the old
            // connection keeps its own.
            val connection = connections[device] ?: ServerExecConnection2(
                context = this@ServerUtilService,
                scope,
                adbClient = adbClient,
                device = device,
                canUsePort = {
                    !usedPorts.contains(it)
                },
                onConnected = { port, thisConnection ->
                    usedPorts.add(port)
                    Log.d(TAG, "Server socket connected on port $port (already sent info?=$alreadySentPackageInfo) - device=$device")
                    if (shouldRequestPackageInfo && !alreadySentPackageInfo) {
                        scope.launch(Dispatchers.IO) {
                            Log.d(TAG, "request package info launched on port ${thisConnection.port} for $device")
                            try {
                                thisConnection.requestPackageInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                },
                onDisconnected = {
                    usedPorts.remove(it)
                    Log.d(TAG, "Server socket disconnected on port $it - device=$device")
                },
                )

            // Stored before starting, so a later connected event for the same device is filtered
            // out by the containsKey check.
            connections[device] = connection

            val connectionRunning = connection.isRunning()
            if (!connectionRunning || !connection.isConnected()) {
                Log.d(TAG, "starting connection for $device")

                scope.launch(Dispatchers.IO) {
                    // The lambda handles each incoming message, launching a separate IO coroutine
                    // per message so the connection's reader is not held up.
                    connection.start {
                        Log.d(TAG, "Received message ${it.type} from device $device")
                        scope.launch(Dispatchers.IO) {
                            if (it.type == DeviceMessageType.PACKAGE_INFO.type) {
                                alreadySentPackageInfo = true
                            }
                            processTargetServerMessage(device, it)
                        }
                    }
                    Log.d(TAG, "Connection started for $device")
                }

                Log.d(TAG, "Connection started (coroutine) for $device")

            } else {
                Log.d(TAG, "Connection already running on ${connection.port} for $device")
            }

            if (shouldRequestPackageInfo) {
                Log.d(TAG, "Requesting package info for connection on ${connection.port} for $device")
                // The queued block only launches the IO request, so an exception from
                // requestPackageInfo is logged inside that coroutine and does not reach the
                // connection.
                connection.enqueueCommand {
                    Log.d(TAG, "Executing command for connection on port ${connection.port} for $device")
                    scope.launch(Dispatchers.IO) {
                        Log.d(TAG, "request package info launched on port ${connection.port} for $device")
                        try {
                            connection.requestPackageInfo()
                        } catch (e: Exception) {
                            Log.d(TAG, "failed to request package info: " + e)
                            e.printStackTrace()
                        }
                    }

                    Log.d(TAG, "Executing command for connection on port ${connection.port} for $device")
                }
            }
        }
    }


    /**
     * Acts only on PACKAGE_INFO messages; an empty parsed list sends no broadcast, and setPackage
     * keeps delivery within this app.
     */
    internal fun processTargetServerMessage(device: AndroidDevice, message: DeviceMessage) {
        if (message.type == DeviceMessageType.PACKAGE_INFO.type) {
            val packageInfos = messageToPackageInfo(message)
            if (packageInfos.isNotEmpty()) {
                Log.d(TAG, "Sending package info intent")
                Intent(ACTION_TARGET_PACKAGE_INFO).apply {
                    putExtra("key.android.device", device)
                    putExtra("key.result", ArrayList(packageInfos))
                    setPackage(packageName)
                }.let { sendBroadcast(it) }
            }
        }
    }


    /**
     * Opens its own AdbClient rather than the shared adbClient; use closes it after both connect
     * commands, with each output line logged by the listener.
     */
    private fun reconnectWifiDevices() {
        Log.e(TAG, "Reconnecting test devices, disable in release!!!")
        scope.launch(Dispatchers.IO) {
            AdbClient(AdbServerService.getClientToken(this@ServerUtilService)).use {
                val adbResultListener = object : AdbClient.AdbResultListener {
                    override fun onAdbResult(line: String?) {
                        Log.d(TAG, "Connection output: $line")
                    }
                }
                it.execAdbCommand(adbResultListener, null, "connect", "192.168.1.22")
                it.execAdbCommand(adbResultListener, null, "connect", "192.168.1.25")
            }
            Log.d(TAG, "AdbClient closed after")
        }
    }
}
