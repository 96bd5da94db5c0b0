/*
 * Backs a connection-control screen: it lists ADB and fastboot targets, remembers wireless ADB
 * endpoints across launches, and runs connect, disconnect, reconnect and wireless-enable commands
 * through AdbClient2. All UI-visible data lives in one ConnectionControlState published through
 * LiveData, and every mutation copies the current value and writes it back. User commands go
 * through runOperation, which keeps one command in flight, runs it on the IO dispatcher, posts a
 * status line and then calls refreshConnectedDevices. That refresh reconciles the device list, the
 * selection and the remembered endpoints. Remembered endpoints are stored in SharedPreferences,
 * while mDNS-discovered ones are held only in state.
 */
package eu.dranovo.hackendebug.connection

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class ConnectionControlViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val PREFS_NAME = "connection_control"
        private const val KEY_ENDPOINTS = "remembered_endpoints"
        private const val WIRELESS_ADB_PORT = 5555

        /**
         * Together with the delay below, reconnect polls the device list for up to 8 × 250 ms = 2
         * s, plus the time each listing takes.
         */
        private const val RECONNECT_STATE_CHECKS = 8
        private const val RECONNECT_STATE_CHECK_DELAY_MS = 250L

        private const val RECONNECT_FALLBACK_DELAY_MS = 150L

        /**
         * Picks a stable identity for a target, used for dedup and selection matching. A serial
         * such as "myhost:5555" wins, then devpath, then "codename:isFastboot". Blank strings
         * count as missing.
         */
        fun deviceKey(device: AndroidDevice): String =
            device.serial?.takeIf { it.isNotBlank() }
                ?: device.devpath?.takeIf { it.isNotBlank() }
                ?: "${device.device}:${device.isFastboot}"

        private fun cleanLabel(value: String?): String? =
            value?.takeIf { it.isNotBlank() }?.replace('_', ' ')

        /**
         * True only when an emulator-* serial also matches this phone's own Build.DEVICE and
         * Build.MODEL, with underscores normalised in both models, so the app's own emulator can
         * be told apart from others.
         */
        private fun isLocalEmulatorTransport(device: AndroidDevice): Boolean =
            device.serial?.startsWith("emulator-") == true &&
                device.device == Build.DEVICE &&
                device.model?.replace('_', ' ')?.equals(Build.MODEL.replace('_', ' '), ignoreCase = true) == true

        /**
         * Model "Foo_Bar" with codename "baz" gives "Foo Bar (baz)". If they match ignoring case,
         * only the model is shown. After that it falls back to product, serial, devpath and then a
         * fixed text.
         */
        fun deviceTitle(device: AndroidDevice): String = device.let {
            val model = cleanLabel(it.model)
            val codename = cleanLabel(it.device)
            when {
                model != null && codename != null &&
                    !model.equals(codename, ignoreCase = true) -> "$model ($codename)"
                model != null -> model
                codename != null -> codename
                else -> cleanLabel(it.product)
                ?: it.serial
                ?: it.devpath
                ?: "Unknown target"
            }
        }

        /**
         * Order matters: fastboot first, the local emulator before other emulators, and a colon in
         * the serial marks wireless before devpath marks USB.
         */
        fun transportLabel(device: AndroidDevice): String = when {
            device.isFastboot -> "Fastboot USB"
            isLocalEmulatorTransport(device) -> "This emulator"
            device.serial?.startsWith("emulator-") == true -> "Emulator"
            device.serial?.contains(':') == true -> "Wireless ADB"
            !device.devpath.isNullOrBlank() -> "USB ADB"
            else -> "ADB"
        }

        fun deviceSelectorLabel(device: AndroidDevice): String =
            "${deviceTitle(device)} · ${deviceSummary(device)}"

        fun deviceSummary(device: AndroidDevice): String {
            val address = device.serial ?: device.devpath ?: "No address"
            val state = device.stateStr
                ?.replaceFirstChar { char -> char.uppercase() } ?: "Unknown"
            return "$address · ${transportLabel(device)} · $state"
        }

        /**
         * Uses the last colon so a bracketed IPv6 host such as "[a::b]:5555" splits correctly and
         * loses its brackets. It returns null for fastboot, for a serial with no colon or a
         * leading colon, for a non-numeric or out-of-range port, and for a blank host.
         */
        fun wirelessEndpoint(device: AndroidDevice): RememberedConnection? {
            if (device.isFastboot) return null
            val serial = device.serial?.trim().orEmpty()
            val separator = serial.lastIndexOf(':')
            if (separator <= 0) return null
            val port = serial.substring(separator + 1).toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            val host = serial.substring(0, separator).removeSurrounding("[", "]")
            return if (host.isBlank()) null else RememberedConnection(host, port)
        }

        /**
         * Turns coroutine-cancellation texts into a neutral message and an empty message into a
         * fixed one. Any other message is passed through trimmed.
         */
        internal fun userFacingError(error: Throwable): String {
            if (error is SocketTimeoutException) {
                return "ADB timed out while waiting for a response."
            }
            val message = error.message?.trim().orEmpty()
            return when {
                message.contains("coroutine", ignoreCase = true) ||
                    message.contains("job was cancelled", ignoreCase = true) ->
                    "The operation stopped before completion."
                message.isBlank() -> "ADB did not return an error message."
                else -> message
            }
        }
    }

    /**
     * Must be declared before _state, because _state's initializer calls loadRemembered, which
     * reads prefs.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val resolver = MdnsSdResolver()

    private val _state = MutableLiveData(ConnectionControlState(remembered = loadRemembered()))
    val state: LiveData<ConnectionControlState> = _state

    /**
     * Each job tracks one kind of background work so a newer request can cancel or skip the older
     * one.
     */
    private var discoveryJob: Job? = null
    private var refreshJob: Job? = null
    private var operationJob: Job? = null

    /**
     * Falls back to a default state if the LiveData holds no value.
     */
    private fun current() = _state.value ?: ConnectionControlState()

    /**
     * Each stored entry is "host<TAB>port". Entries with a blank host or a missing or out-of-range
     * port are dropped. The result is sorted by key because a string set keeps no order.
     */
    private fun loadRemembered(): List<RememberedConnection> =
        (prefs.getStringSet(KEY_ENDPOINTS, emptySet()) ?: emptySet())
            .mapNotNull { stored ->
                val parts = stored.split('\t')
                val port = parts.getOrNull(1)?.toIntOrNull()
                parts.firstOrNull()?.takeIf(String::isNotBlank)?.let { host ->
                    if (port != null && port in 1..65535) RememberedConnection(host, port) else null
                }
            }
            .sortedBy(RememberedConnection::key)

    private fun persistRemembered(endpoints: List<RememberedConnection>) {
        prefs.edit()
            .putStringSet(
                KEY_ENDPOINTS,
                endpoints.map { "${it.host}\t${it.port}" }.toSet(),
            )
            .apply()
    }

    /**
     * Existing entries keep their position and a duplicate key is ignored. When nothing changes,
     * it neither writes prefs nor emits state.
     */
    private fun rememberNow(endpoint: RememberedConnection) {
        val merged = (current().remembered + endpoint).distinctBy(RememberedConnection::key)
        if (merged == current().remembered) return
        persistRemembered(merged)
        _state.value = current().copy(remembered = merged)
    }

    /**
     * Returns without change if the resolved service has no host address or its port is outside
     * 1..65535. Discovered endpoints are deduplicated by key but never persisted.
     */
    private fun addDiscovered(service: NsdServiceInfo) {
        val endpoint = RememberedConnection(
            host = service.host?.hostAddress ?: return,
            port = service.port.takeIf { it in 1..65535 } ?: return,
        )
        _state.value = current().copy(
            discovered = (current().discovered + endpoint).distinctBy(RememberedConnection::key)
        )
    }

    /** Host part of a "host:port" serial, without IPv6 brackets. */
    private fun wirelessHost(device: AndroidDevice): String? {
        // Unlike wirelessEndpoint, this neither checks the port nor excludes fastboot, and it can
        // return a blank host.
        val serial = device.serial ?: return null
        val separator = serial.lastIndexOf(':')
        if (separator <= 0) return null
        return serial.substring(0, separator).removeSurrounding("[", "]")
    }

    /**
     * Starting a new operation cancels the previous one. The cancelled coroutine returns without
     * touching state, so the newer operation's progress text stays visible.
     */
    private fun runOperation(
        progress: String,
        onSuccess: (() -> Unit)? = null,
        operation: suspend () -> String,
    ) {
        operationJob?.cancel()
        _state.value = current().copy(operationInProgress = true, operationStatus = progress)
        operationJob = viewModelScope.launch {
            val result: Result<String> = try {
                Result.success(withContext(Dispatchers.IO) { operation() })
            } catch (error: CancellationException) {
                // CancellationException here is the same class coroutines throw on the JVM, so a
                // cancelled job exits quietly instead of reporting a failure.
                return@launch
            } catch (error: Throwable) {
                Result.failure(error)
            }
            val status = result.fold(
                onSuccess = { it.ifBlank { "Operation completed." } },
                onFailure = { "ADB operation failed — ${userFacingError(it)}" },
            )
            _state.value = current().copy(operationInProgress = false, operationStatus = status)
            // onSuccess runs after the status is posted and only for a successful result. The
            // refresh that follows then replaces the connected list.
            if (result.isSuccess) onSuccess?.invoke()
            // Passes on the fastboot entries already in state, because the refresh builds its list
            // from AdbClient2.devices plus this argument only.
            refreshConnectedDevices(current().connected.filter(AndroidDevice::isFastboot))
        }
    }

    /**
     * A newer refresh cancels an older one. On ADB failure the previous connected list is kept and
     * only the status text reports the error.
     */
    fun refreshConnectedDevices(fastbootDevices: List<AndroidDevice> = emptyList()) {
        refreshJob?.cancel()
        _state.value = current().copy(refreshing = true)
        refreshJob = viewModelScope.launch {
            val adb: Result<List<AndroidDevice>> = try {
                withContext(Dispatchers.IO) {
                    Result.success(AdbClient2(AdbServerService.getClientToken(getApplication())).devices)
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled refresh leaves state alone for the refresh that replaced
                // it.
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            val connected = adb.getOrNull()?.plus(fastbootDevices) ?: current().connected
            // State is read after the IO call returns, so changes made meanwhile are kept.
            val currentState = current()
            // Only online (state "device") wireless targets on port 5555 are remembered
            // automatically. Other ports are remembered only through explicit remember calls.
            val observed = connected.asSequence()
                .filter { !it.isFastboot && it.stateStr == "device" }
                .mapNotNull(::wirelessEndpoint)
                .filter { it.port == WIRELESS_ADB_PORT }
                .toList()
            val remembered = (currentState.remembered + observed).distinctBy(RememberedConnection::key)
            if (remembered != currentState.remembered) persistRemembered(remembered)

            // The selection is rebound to the fresh object with the same key. If the target
            // vanished, it is kept as a copy marked "offline" so the UI still shows it.
            val selected = currentState.selected?.let { previous ->
                connected.firstOrNull { deviceKey(it) == deviceKey(previous) }
                    ?: previous.copy(stateStr = "offline")
            }
            _state.value = currentState.copy(
                refreshing = false,
                connected = connected.distinctBy(::deviceKey),
                remembered = remembered,
                selected = selected,
                operationStatus = adb.exceptionOrNull()?.let {
                    "Refresh failed — ${userFacingError(it)}"
                } ?: currentState.operationStatus,
            )
        }
    }

    /**
     * Launched on viewModelScope so callers inside IO blocks can use it while the state write runs
     * on the main dispatcher.
     */
    fun remember(host: String, port: Int) {
        viewModelScope.launch { rememberNow(RememberedConnection(host, port)) }
    }

    /**
     * Persists the filtered list even when no entry matched the key.
     */
    fun forget(endpoint: RememberedConnection) {
        val remembered = current().remembered.filterNot { it.key == endpoint.key }
        persistRemembered(remembered)
        _state.value = current().copy(remembered = remembered, operationStatus = "Forgot ${endpoint.key}")
    }

    /** Clears a pending selection-clear request once it has been handled. */
    fun acknowledgeSelectionClear(key: String) {
        // Clears only the matching request, so a newer request for another key is not lost.
        if (current().selectionClearRequestKey == key) {
            _state.value = current().copy(selectionClearRequestKey = null)
        }
    }

    fun clearOperationStatus() {
        _state.value = current().copy(operationStatus = null)
    }

    fun select(device: AndroidDevice?) {
        val key = device?.let(::deviceKey)
        // Skips the emission when both key and device are unchanged. Any new selection drops a
        // pending selection-clear request.
        if (current().selectedKey == key && current().selected == device) return
        _state.value = current().copy(selectedKey = key, selected = device, selectionClearRequestKey = null)
    }

    fun disconnect(device: AndroidDevice) {
        val title = deviceTitle(device)
        val targetKey = deviceKey(device)
        val endpoint = wirelessEndpoint(device)
        // The endpoint is remembered before disconnecting so it can be reconnected later.
        endpoint?.let(::rememberNow)
        // On success the target is removed from the list right away. If it matched the selection
        // by selectedKey or by the selected device's key, the selection is cleared and
        // selectionClearRequestKey is set so the UI can react and then call
        // acknowledgeSelectionClear.
        runOperation(
            progress = "$title\nDisconnecting…",
            onSuccess = {
                val cleared = current()
                val clearedTarget = cleared.selectedKey == targetKey ||
                    (cleared.selected?.let(::deviceKey) == targetKey)
                _state.value = cleared.copy(
                    connected = cleared.connected.filterNot { deviceKey(it) == targetKey },
                    selected = if (clearedTarget) null else cleared.selected,
                    selectedKey = if (clearedTarget) null else cleared.selectedKey,
                    selectionClearRequestKey = if (clearedTarget) targetKey else cleared.selectionClearRequestKey,
                )
            },
        ) {
            val result = AdbClient2(AdbServerService.getClientToken(getApplication())).disconnect(device)
            "$title\n${result.ifBlank { "Disconnected." }}"
        }
    }

    fun retry(device: AndroidDevice, endpoint: RememberedConnection) {
        val title = deviceTitle(device)
        runOperation("$title\nReconnecting…") {
            val client = AdbClient2(AdbServerService.getClientToken(getApplication()))
            // A failed transport reset is kept, not thrown, so the fallback can still run and its
            // reason is appended to the status.
            val reconnectAttempt = runCatching { client.reconnect(device) }
            repeat(RECONNECT_STATE_CHECKS) {
                delay(RECONNECT_STATE_CHECK_DELAY_MS)
                if (client.devices.firstOrNull {
                        deviceKey(it) == deviceKey(device)
                    }?.stateStr == "device") {
                    remember(endpoint.host, endpoint.port)
                    return@runOperation "$title\nReconnected."
                }
            }

            // The transport did not come back online: drop it and connect to the remembered address.
            runCatching { client.disconnect(device) }
            delay(RECONNECT_FALLBACK_DELAY_MS)
            // An exception from connect propagates, so runOperation reports the whole retry as
            // failed.
            val result = client.connect(endpoint.host, endpoint.port)
            remember(endpoint.host, endpoint.port)
            val reason = reconnectAttempt.exceptionOrNull()?.let { userFacingError(it) }
            "$title\n${result.ifBlank { "Reconnected." }}" +
                reason?.let { " (Transport reset failed: $it)" }.orEmpty()
        }
    }

    fun retry(endpoint: RememberedConnection) {
        runOperation("Connecting to ${endpoint.key}…") {
            val result = AdbClient2(AdbServerService.getClientToken(getApplication()))
                .connect(endpoint.host, endpoint.port)
            // Reached only when connect returns without throwing, so failed endpoints are not
            // remembered.
            remember(endpoint.host, endpoint.port)
            result.ifBlank { "Connected to ${endpoint.key}." }
        }
    }

    fun enableWirelessAdb(device: AndroidDevice) {
        val title = deviceTitle(device)
        runOperation("$title\nEnabling wireless ADB on port $WIRELESS_ADB_PORT…") {
            val client = AdbClient2(AdbServerService.getClientToken(getApplication()))
            // The host of an existing wireless serial is tried first, then the addresses the
            // target reports. Duplicates are removed.
            val addresses = (
                listOfNotNull(wirelessHost(device)) + client.deviceIpv4Addresses(device)
            ).distinct()
            // Throws before tcpip mode is touched, so runOperation reports a failure and the
            // target is unchanged.
            check(addresses.isNotEmpty()) {
                "The target did not report a usable Wi-Fi IPv4 address."
            }
            val result = client.enableTcpip(device, WIRELESS_ADB_PORT)
            // Gives adbd a moment to restart in TCP mode before connecting.
            delay(1_000)
            var lastError: Throwable? = null
            // Tries each address in order and returns on the first success. Only the last error is
            // kept for the message.
            addresses.forEach { address ->
                try {
                    val connected = client.connect(address, WIRELESS_ADB_PORT)
                    remember(address, WIRELESS_ADB_PORT)
                    return@runOperation ("$title\nWireless ADB enabled at $address:$WIRELESS_ADB_PORT. " +
                        connected.trim()).trim()
                } catch (error: Throwable) {
                    lastError = error
                    if (error is CancellationException) throw error
                }
            }
            // When every address fails, this still returns a status rather than throwing, because
            // tcpip mode itself was enabled.
            val reason = lastError?.let { userFacingError(it) }.orEmpty()
            "$title\n${result.ifBlank { "Wireless ADB enabled on port $WIRELESS_ADB_PORT." }} " +
                "Automatic reconnect failed" +
                if (reason.isBlank()) "" else ": $reason"
        }
    }

    /**
     * Purely local: it reads the cached stateStr and makes no ADB call.
     */
    fun diagnose(device: AndroidDevice?) {
        val title = device?.let(::deviceTitle)
        val diagnosis = when {
            device == null -> "No target selected. Connect or select a device first."
            device.isFastboot -> "$title\nFastboot transport is available; ADB authorization does not apply."
            device.stateStr == "device" ->
                "$title\nADB is online and authorized via ${transportLabel(device)}."
            device.stateStr == "unauthorized" ->
                "$title\nADB is reachable but unauthorized. Confirm the authorization prompt on the target."
            device.stateStr == "offline" ->
                "$title\nADB is offline. Retry its wireless address or reconnect USB."
            else -> "$title\nADB state: ${device.stateStr ?: "unknown"}."
        }
        _state.value = current().copy(operationStatus = diagnosis)
    }

    fun startDiscovery() {
        // Ignored while a discovery job is still active, so repeated calls do not start a second
        // resolver.
        if (discoveryJob?.isActive == true) return
        discoveryJob = viewModelScope.launch {
            resolver.start(
                getApplication(),
                listOf(MdnsSdResolver.ADB_NSD_CONNECTION_SERVICE_TYPE),
                true,
                ::addDiscovered,
            )
        }
    }

    /**
     * The resolver is stopped explicitly as well as the job being cancelled.
     */
    fun stopDiscovery() {
        resolver.stop()
        discoveryJob?.cancel()
        discoveryJob = null
    }

    /**
     * Stops discovery when the ViewModel is destroyed.
     */
    override fun onCleared() {
        stopDiscovery()
        super.onCleared()
    }
}
