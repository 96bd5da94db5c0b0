package eu.dranovo.hackendebug.packages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.ServerExecConnection
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import eu.dranovo.hackendebug.utils.regRec

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex

class TargetConnectionsManager(val context: Context) {

    var connections = mutableMapOf<AndroidDevice, ServerExecConnection>()
    val adbClient = AdbClient2(AdbServerService.getClientToken(context))
    val socketName = "tstsock"
    /**
     * The manager only reacts to adb events after setup() has run. release() unregisters the same
     * receiver.
     */
    fun setup() {
        context.regRec(receiver, IntentFilter().apply {
            addAction("action.adb.started")
            addAction("action.adb.device.connected")
            addAction("action.adb.device.disconnected")
        })

    }

    val scope = MainScope()
    val mutex = Mutex()
    private val _deviceConnected = MutableLiveData<AndroidDevice>()
    val deviceConnected: LiveData<AndroidDevice>
        get() = _deviceConnected
    /**
     * This list is shared by all connections, so a port stays reserved from its connect callback
     * until its disconnect callback or device removal.
     */
    val usedPorts: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    /**
     * The flow waits initialDelay, then emits every period. isCancelled is checked before each
     * emit and after each wait.
     */
    fun timer(
        period: Long,
        initialDelay: Long = 0,
        isCancelled: () -> Boolean = { false }
    ): Flow<Unit> =
        flow {
            delay(initialDelay)
            while (!isCancelled()) {
                emit(Unit)
                delay(period)
            }
        }

    internal fun handleDevice(
        device: AndroidDevice,
        onPackageInfo: ((List<TargetPackageInfo>) -> Unit)? = null,
        onIcon: ((Bitmap?) -> Unit)? = null,
        packageName: String? = null,
        startConnectionIfNotRunning: Boolean = true
    ) {
        // Only the main thread may touch the connections map here, because it is a
        // plain, unsynchronized collection. Callers on other threads have to switch to
        // Dispatchers.Main first, as the connected-device broadcast does.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw RuntimeException("handleDevice() called outside of main thread")

        // Each device gets one connection. It is created lazily and reused on later calls.
        val connection = connections[device] ?: run {
            val connection = ServerExecConnection(
                context,
                scope,
                adbClient,
                device,
                socketName,
                { port -> !usedPorts.contains(port) },
                { port, thisConnection ->
                    usedPorts.add(port)
                    Log.d(TAG, "Server socket connected on port $port - device=$device")
                    // postValue is used because this callback is not guaranteed to run on the main
                    // thread.
                    _deviceConnected.postValue(device)
                }
            ) { port ->
                usedPorts.remove(port)
                Log.d(TAG, "Server socket disconnected on port $port - device=$device")

            }

            var shouldStop = false
            // The first check runs 3 s after creation and then every 5 s. The timer stops once
            // this connection has been removed from the map or replaced there. After shouldStop is
            // set, one more 5 s delay passes before the loop sees it.
            timer(5000, 3000, { shouldStop }).onEach {
                if (!connections.containsValue(connection)) {
                    shouldStop = true
                    return@onEach
                }
                if (!connection.isConnected()) {
                    Log.d(TAG, "timer check for connection---not connected")

                    // Reconnecting runs on IO so the main-thread ticker is never blocked by it.
                    scope.launch(Dispatchers.IO) {
                        connection.start()
                    }
                }
            }.launchIn(scope)

            connections[device] = connection
            connection
        }

        onPackageInfo?.let { handler ->
            connection.enqueuePackageInfoHandler {
                scope.launch(Dispatchers.IO) {
                    handler(it)
                }
            }
        }

        onIcon?.let { icon ->
            packageName?.let { pkgName ->
                connection.enqueueIconHandler(pkgName) {
                    scope.launch(Dispatchers.IO) {
                        icon(it)
                    }
                }
                scope.launch { connection.enqueueCommand(ConnectionIconLambda(this@TargetConnectionsManager, connection, pkgName)) }
            }
        }

        // With startConnectionIfNotRunning set to false, this never starts the existing
        // connection. It kills that connection and drops it from the map. A fresh one is created
        // and started only when onPackageInfo was given, so an icon-only call on this path leaves
        // the device with no connection.
        scope.launch(Dispatchers.Main) {
            if (startConnectionIfNotRunning
                && !connection.isRunning()
            ) {
                Log.d(TAG, "not connected clearing and starting it")
                // The forward range is inclusive at both ends, so it covers PORT_RANGE_LENGTH + 1
                // ports. For example, a length of 10 clears 11 ports.
                adbClient.killPortForward(
                    (PORT_RANGE_START..(PORT_RANGE_START + PORT_RANGE_LENGTH)).toMutableList(),
                    device
                )

                connection.start()
            } else if (!startConnectionIfNotRunning) {
                // todo: consider doing something like "if there are no more showIcon
                // requests opened for a certain period, then kill the server thread.
                connection.stop()
                connections.remove(device)
                onPackageInfo?.let {
                    // This replacement gets no watchdog timer. The old connection's timer ends on
                    // its next tick, because that instance is no longer a value in the map.
                    connections[device] = ServerExecConnection(
                        context,
                        scope,
                        adbClient,
                        device,
                        socketName,
                        { port -> !usedPorts.contains(port) },
                        { port, thisConnection ->
                            usedPorts.add(port)
                            Log.d(TAG, "Server socket connected on port $port - device=$device")
                            _deviceConnected.postValue(device)
                        }
                    ) { port ->
                        usedPorts.remove(port)
                        Log.d(TAG, "Server socket disconnected on port $port - device=$device")
                    }.also {
                        // the handlers queued on the stopped connection wait for the replacement's reply
                        it.packageInfoHandlers.addAll(connection.packageInfoHandlers)
                        it.enqueueCommand(ConnectionLaunchLambda(this@TargetConnectionsManager, it))
                        it.start()
                    }
                    Log.d(TAG, "Package info for $device was queued, starting package info process")
                }
            }
        }
    }

    suspend fun requestIcon(
        target: AndroidDevice?,
        packageName: String?,
        onIcon: (Bitmap?) -> Unit
    ) {
        var device = target
        // "device" is the adb state of an online device. Any other state, or a null target, falls
        // back to a device lookup.
        var canQueryInfo = device?.stateStr == "device"
        if (!canQueryInfo) {
            Log.d(TAG, "Device that was sent is not online...try to check if there's a single online device")

            device = withContext(Dispatchers.IO) {
                val devices = adbClient.devices
                // The fallback is used only when adb lists exactly one device and it is online.
                // With zero or several devices, the caller gets null.
                canQueryInfo = devices.size == 1 && devices[0].stateStr == "device"
                Log.d(TAG, "Should try to query package info? = $canQueryInfo: $devices")
                if (canQueryInfo) {
                    devices[0]
                } else {
                    target
                }
            }
        }

        if (!canQueryInfo) {
            onIcon(null)
            return
        }
        withContext(Dispatchers.Main) {
            if (device == null) {
                // no online device was found
                onIcon(null)
                return@withContext
            }

            val connection = connections[device]
            if (connection != null) {
                // connection for that specific device exists, fetch target packages
                if (connection.isRunning()) {

                    if (packageName == null) {
                        onIcon(null)
                    } else {
                        // iconHandlers is keyed by package name. Only the first pending request
                        // for a package sends PACKAGEICON, and later ones wait for the same reply.
                        // Each handler removes the package entry before delivering.
                        val iconHandler = connection.iconHandlers[packageName]
                        // enqueue new showIcon request
                        if (iconHandler == null) {
                            connection.enqueueIconHandler(packageName) {
                                connection.iconHandlers.remove(packageName)
                                onIcon(it)
                            }
                            connection.enqueueCommand(ConnectionIconLambda(this@TargetConnectionsManager, connection, packageName))
                        } else {
                            // piggy back request, just add to the pile
                            connection.enqueueIconHandler(packageName) {
                                connection.iconHandlers.remove(packageName)
                                onIcon(it)
                            }
                        }
                    }
                    return@withContext
                } else {
                    // launch the server by running "adb shell app_process"
                    // todo: handle exceptions and failure to deploy server.apk.
                    // Fallback: copy server.jar to phone storage and then launch it `adb shell` with `su` from there.
                    // Perhaps instead of using hardcoded path `/data/local/tmp/serverapp.jar` use some configurable path.
                    val pushed = withContext(Dispatchers.IO) { runCatching { connection.pushServerToDevice(context, adbClient, device) }.getOrDefault(false) }
                    // give some time for server to start
                    delay(300)
                    Log.d(TAG, "launched server $pushed")
                    // start setting TCP connections over adb
                    handleDevice(
                        device,
                        packageName = packageName,
                        onIcon = onIcon
                    )
                }
            } else {
                // start setting TCP connections over adb
                handleDevice(device, packageName = packageName, onIcon = onIcon)
            }

        }
    }

    suspend fun getIcon(
        device: AndroidDevice,
        packageName: String
    ): Bitmap? {
        // The caller gets null if no icon arrives within 15 s. A resume that comes after the
        // timeout lands on a cancelled continuation and is ignored.
        return withTimeoutOrNull(15000) {
            suspendCancellableCoroutine { continuation ->
                val iconDelivered = AtomicBoolean(false)

                // On Main: handleDevice and the connections map are main-thread only.
                scope.launch(Dispatchers.Main) {
                    val connection = connections[device]
                    if (connection != null) {
                        // connection for that specific device exists, fetch target packages
                        if (connection.isRunning()) {
                            connection.enqueueIconHandler(packageName) { icon ->
                                iconDelivered.set(true)
                                connection.iconHandlers.remove(packageName)
                                continuation.resume(icon, null)
                            }
                            connection.enqueueCommand(ConnectionIconLambda(this@TargetConnectionsManager, connection, packageName))
                            return@launch
                        } else {
                            // launch the server by running "adb shell app_process"
                            // todo: handle exceptions and failure to deploy server.apk.
                            // Fallback: copy server.jar to phone storage and then launch it `adb shell` with `su` from there.
                            // Perhaps instead of using hardcoded path `/data/local/tmp/serverapp.jar` use some configurable path.
                            val pushed = withContext(Dispatchers.IO) { runCatching { connection.pushServerToDevice(context, adbClient, device) }.getOrDefault(false) }
                            // give some time for server to start
                            delay(300)
                            Log.d(TAG, "launched server $pushed")
                            // start setting TCP connections over adb
                            handleDevice(
                                device,
                                packageName = packageName,
                                onIcon = {
                                    if (!iconDelivered.getAndSet(true)) {
                                        continuation.resume(it, null)
                                    }
                                }
                            )
                        }
                    } else {
                        // start setting TCP connections over adb
                        handleDevice(
                            device,
                            packageName = packageName,
                            onIcon = { bitmap ->
                                if (!iconDelivered.getAndSet(true)) {
                                    continuation.resume(bitmap, null)
                                }
                            }
                        )
                    }

                }
            }
        }
    }

    suspend fun requestPackageInfo(
        target: AndroidDevice?,
        onPackageInfo: (List<TargetPackageInfo>) -> Unit
    ) {
        Log.d(TAG, "Try requesting package info (package info request)")
        var device = target
        var canQueryInfo = device?.stateStr == "device"
        if (!canQueryInfo) {
            Log.d(TAG, "Device that was sent is not online...try to check if there's a single online device")

            device = withContext(Dispatchers.IO) {
                val devices = adbClient.devices
                canQueryInfo = devices.size == 1 && devices[0].stateStr == "device"
                Log.d(TAG, "Should try to query package info? = $canQueryInfo: $devices")
                if (canQueryInfo) {
                    devices[0]
                } else {
                    target
                }
            }
        }

        if (!canQueryInfo) {
            onPackageInfo(listOf())
            return
        }

        Log.d(TAG, "Requesting package info for $device")
        withContext(Dispatchers.Main) {
            if (device == null) {
                // no online device was found
                onPackageInfo(listOf())
                return@withContext
            }
            val connection = connections[device]
            if (connection != null) {
                // connection for that specific device exists, fetch target packages
                if (connection.isRunning()) {
                    // Only the first queued handler sends PACKAGEINFO. Requests made while one is
                    // pending share its reply.
                    if (connection.packageInfoHandlers.isEmpty()) {
                        // enqueue new packageInfo request
                        connection.enqueuePackageInfoHandler {
                            // Each delivery takes the head handler off the queue, so a handler
                            // fires at most once.
                            onPackageInfo(it)
                        }
                        connection.enqueueCommand(ConnectionLaunchLambda(this@TargetConnectionsManager, connection))
                    } else {
                        connection.enqueuePackageInfoHandler {
                            onPackageInfo(it)
                        }
                    }

                    // todo: remove directly send request?
                    return@withContext
                } else {
                    // launch the server by running "adb shell app_process"
                    // todo: handle exceptions and failure to deploy server.apk.
                    // Fallback: copy server.jar to phone storage and then launch it `adb shell` with `su` from there.
                    // Perhaps instead of using hardcoded path `/data/local/tmp/serverapp.jar` use some configurable path.
                    val pushed = withContext(Dispatchers.IO) { runCatching { connection.pushServerToDevice(context, adbClient, device) }.getOrDefault(false) }
                    // give some time for server to start
                    delay(300)
                    Log.d(TAG, "launched server $pushed")
                    // start setting TCP connections over adb
                    handleDevice(device, onPackageInfo = onPackageInfo, startConnectionIfNotRunning = false)
                }
            } else {
                // start setting TCP connections over adb
                handleDevice(device, onPackageInfo = onPackageInfo, startConnectionIfNotRunning = false)
            }
        }
    }


    suspend fun getPackageInfo(
        device: AndroidDevice
    ): List<TargetPackageInfo> {
        // If no reply comes within 15 s, this returns an empty list instead of null.
        return withTimeoutOrNull(15000) {
            suspendCancellableCoroutine { continuation ->
                val packagesDelivered = AtomicBoolean(false)
                scope.launch(Dispatchers.Main) {
                    val connection = connections[device]
                    if (connection != null) {
                        // connection for that specific device exists, fetch target packages
                        if (connection.isRunning()) {
                            if (connection.packageInfoHandlers.isEmpty()) {
                                // enqueue new packageInfo request
                                connection.enqueuePackageInfoHandler {
                                    // The connection has already taken this handler off its queue.
                                    packagesDelivered.set(true)
                                    continuation.resume(it, null)
                                }
                                connection.enqueueCommand(ConnectionLaunchLambda(this@TargetConnectionsManager, connection))
                            } else {
                                connection.enqueuePackageInfoHandler {
                                    packagesDelivered.set(true)
                                    continuation.resume(it, null)
                                }
                            }

                            // todo: remove directly send request?
                            return@launch
                        } else {
                            // launch the server by running "adb shell app_process"
                            // todo: handle exceptions and failure to deploy server.apk.
                            // Fallback: copy server.jar to phone storage and then launch it `adb shell` with `su` from there.
                            // Perhaps instead of using hardcoded path `/data/local/tmp/serverapp.jar` use some configurable path.
                            val pushed =
                                withContext(Dispatchers.IO) { runCatching { connection.pushServerToDevice(context, adbClient, device) }.getOrDefault(false) }
                            // give some time for server to start
                            delay(300)
                            Log.d(TAG, "launched server $pushed")
                            // start setting TCP connections over adb
                            handleDevice(
                                device,
                                onPackageInfo = {
                                    if (!packagesDelivered.getAndSet(true)) {
                                        continuation.resume(it, null)
                                    }
                                },
                                startConnectionIfNotRunning = false
                            )
                        }
                    } else {
                        // start setting TCP connections over adb
                        handleDevice(
                            device,
                            onPackageInfo = {
                                if (!packagesDelivered.getAndSet(true)) {
                                    continuation.resume(it, null)
                                }
                            },
                            startConnectionIfNotRunning = false
                        )
                    }
                }
            }
        } ?: run {
            Log.d(TAG, "package info request timed out")
            return emptyList()
        }

    }

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action.adb.device.connected" -> {
                    Log.d(TAG, "dev Connected request")
                    val deviceSerial = intent.getStringExtra("key_serial")
                    Log.d(TAG, "device with serial $deviceSerial just connected")

                    // The device list is read on IO, but handleDevice must then run on Main.
                    scope.launch(Dispatchers.IO) {
                        val onlineDevices =
                            adbClient.devices.filter { it.stateStr == "device" }
                        withContext(Dispatchers.Main) {
                            // Every online device is passed through handleDevice again, not just
                            // the one that triggered the broadcast. Devices whose connection is
                            // not running go through handleDevice's restart branch.
                            onlineDevices.forEach { handleDevice(it) }
                        }
                    }
                }
                "action.adb.device.disconnected" -> {
                    // Any device not currently listed as online counts as disconnected.
                    scope.launch(Dispatchers.IO) {
                    val onlineDevices =
                        adbClient.devices.filter { it.stateStr == "device" }
                    withContext(Dispatchers.Main) {
                    // The key list is copied by filter first, so entries can be removed while
                    // iterating.
                    connections.keys.filter { !onlineDevices.contains(it) }.forEach {
                        Log.d(TAG, "Removing disconnected device from connections: $it")
                        try {
                            val conn = connections[it]
                            // Closing happens on IO, but the map entry is removed immediately.
                            // That stops the device's watchdog timer on its next tick.
                            scope.launch(Dispatchers.IO) {
                                conn?.stop()
                            }
                            // The port is freed here as well, in case the disconnect callback
                            // never fires for a closed connection.
                            if (usedPorts.contains(conn?.port)) {
                                usedPorts.remove(conn?.port)
                            }
                            connections.remove(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    }
                    }
                }
                "action.adb.started" -> {
                }
            }
        }
    }

    // todo: should move resource handling inside connections
    fun release() {
        Log.d(TAG, "destroying ${TAG}")
        // This throws if setup() was never called, because the receiver would not be registered.
        context.unregisterReceiver(receiver)

        connections.entries.forEach {
            // Each connection is closed on IO. The map is then cleared.
            val conn = it.value
            scope.launch(Dispatchers.IO) {
                conn.stop()
            }
        }
        connections.clear()

        // todo: release flows and other things...
    }

    companion object {
        val TAG = "TargetConnectionManger"
        const val PORT_RANGE_START = 27199
        const val PORT_RANGE_LENGTH = 100
    }
}
