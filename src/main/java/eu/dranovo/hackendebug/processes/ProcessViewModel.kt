/*
 * Keeps a live, filtered view of the processes on one selected Android device and runs per-process
 * diagnostics and signals through shell commands. start() launches a loop that calls
 * refreshAndWait() every few seconds; each parsed listing is stored in sourceProcesses, and
 * rebuildVisibleList() combines it with packageInfo and the current filter, query and sort off the
 * main thread to publish uiState.processes. The selected device key is captured before each
 * suspending command and checked afterwards, so results for a device that is no longer selected
 * are dropped. Package labels arrive separately: callers bracket loadMinimalPackageInfo() and
 * setPackageInfo() with beginPackageInfoLoading() and finishPackageInfoLoading(). Opening a
 * process runs the memory, thread, open-file and socket commands one after another in a single
 * job, and socket lookup reuses the descriptor output.
 */
package eu.dranovo.hackendebug.processes

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ProcessViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        const val PROCESS_PREFS = "process_preferences"
        const val KEY_COMMAND_MODE = "command_mode"
        /**
         * The delay starts after a refresh finishes, so the real period is the command time plus
         * three seconds.
         */
        const val REFRESH_INTERVAL_MS = 3000L
        /**
         * Before the first snapshot, an empty listing is retried quietly, and the error appears on
         * the second consecutive empty result.
         */
        const val INITIAL_FAILURES_BEFORE_ERROR = 2
    }

    private val repository = ProcessRepository(application)
    private val preferences = application.getSharedPreferences(PROCESS_PREFS, Context.MODE_PRIVATE)
    private val _uiState = MutableStateFlow(ProcessUiState())
    private val _detailState = MutableStateFlow<ProcessDetailUiState?>(null)
    /**
     * Up to four messages can wait in the buffer for slow collectors before emit suspends.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * The last non-empty listing from a refresh; the visible list is always derived from this,
     * never edited in place.
     */
    private val sourceProcesses = MutableStateFlow<List<ProcessData>>(emptyList())
    val uiState = _uiState.asStateFlow()
    val detailState = _detailState.asStateFlow()
    val messages = _messages.asSharedFlow()
    private var pollingJob: Job? = null
    private var refreshJob: Job? = null
    private var detailJob: Job? = null
    /**
     * Only the newest rebuild is kept, so an older snapshot cannot overwrite a newer one.
     */
    private var rebuildJob: Job? = null
    /**
     * Reset when the device changes and after any successful listing.
     */
    private var consecutiveInitialFailures = 0
    private var selectedDevice: AndroidDevice? = null
    private var selectedDeviceKey: String? = null
    /**
     * Keyed by package name; an empty map means labels have not been loaded for the current
     * device.
     */
    private var packageInfo: Map<String, TargetPackageInfo> = emptyMap()
    /**
     * Used with tryLock, so a refresh that overlaps a running one is skipped instead of queued.
     */
    private val refreshMutex = Mutex()
    /**
     * Holds "deviceKey:MODE" entries whose id check reported uid=0; cleared whenever the command
     * mode changes.
     */
    private val verifiedPrivilegedModes = mutableSetOf<String>()

    /**
     * A new device key wipes all per-device state; the same key only replaces the stored device
     * object, so polling can resume without losing data.
     */
    fun start(device: AndroidDevice?) {
        val nextDeviceKey = deviceKey(device)
        if (selectedDeviceKey != nextDeviceKey) {
            selectedDevice = device
            selectedDeviceKey = nextDeviceKey
            packageInfo = emptyMap()
            sourceProcesses.value = emptyList()
            consecutiveInitialFailures = 0
            _detailState.value = null
            // Loading is shown only when not paused, and classification is marked pending when the
            // device state string is "device", because package info is expected to follow.
            _uiState.value = _uiState.value.copy(
                loading = !_uiState.value.paused,
                hasProcessSnapshot = false,
                classifyingApplications = device?.stateStr == "device",
                error = null
            )
            rebuildVisibleList()
        } else {
            selectedDevice = device
        }
        val detail = _detailState.value
        // A detail view left in LOADING or IDLE, for example after stop() cancelled it, is
        // reloaded here unless a load is already running.
        if (detail != null && needsDetailReload(detail) && detailJob?.isActive != true) {
            loadDetails(detail.process)
        }
        // This keeps a second polling loop from starting and leaves a paused view idle.
        if (pollingJob?.isActive == true || _uiState.value.paused) return
        pollingJob = viewModelScope.launch {
            while (isActive) {
                refreshAndWait()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Cancels the loops, the detail job and the running shell command but keeps the lists and
     * detail state, so a later start() can resume them.
     */
    fun stop() {
        pollingJob?.cancel()
        pollingJob = null
        refreshJob?.cancel()
        refreshJob = null
        detailJob?.cancel()
        detailJob = null
        repository.cancelActive()
        _uiState.value = _uiState.value.copy(loading = false)
    }

    /**
     * Reads the old flag before flipping it: pausing cancels polling and any refresh, while
     * resuming calls start() with the same device, which only restarts the loop.
     */
    fun togglePaused() {
        val paused = _uiState.value.paused
        _uiState.value = _uiState.value.copy(paused = !paused)
        if (!paused) {
            pollingJob?.cancel()
            pollingJob = null
            refreshJob?.cancel()
            refreshJob = null
            _uiState.value = _uiState.value.copy(loading = false)
        } else {
            start(selectedDevice)
        }
    }

    fun needsPackageInfo(device: AndroidDevice?): Boolean =
        deviceKey(device) == selectedDeviceKey && packageInfo.isEmpty()

    fun isSelectedDevice(device: AndroidDevice?): Boolean = deviceKey(device) == selectedDeviceKey

    fun beginPackageInfoLoading(device: AndroidDevice?) {
        if (deviceKey(device) != selectedDeviceKey) return
        if (packageInfo.isEmpty()) {
            _uiState.value = _uiState.value.copy(classifyingApplications = true)
        }
    }

    /**
     * The flag is cleared here only when no packages were set; otherwise setPackageInfo's rebuild
     * has already cleared it.
     */
    fun finishPackageInfoLoading(device: AndroidDevice?) {
        if (deviceKey(device) != selectedDeviceKey) return
        if (packageInfo.isEmpty()) {
            _uiState.value = _uiState.value.copy(classifyingApplications = false)
            rebuildVisibleList()
        }
    }

    /**
     * Marker lines are printed before the system (-s) and third-party (-3) package lists so the
     * parser can tell the two groups apart; a failed command yields an empty list.
     */
    suspend fun loadMinimalPackageInfo(device: AndroidDevice?): List<TargetPackageInfo> {
        val result = repository.execute(
            device,
            "echo __BJ_SYSTEM_PACKAGES__; pm list packages -s; " +
                "echo __BJ_USER_PACKAGES__; pm list packages -3"
        )
        if (!result.succeeded) return emptyList()
        return withContext(Dispatchers.Default) { parseMinimalPackageInfo(result) }
    }

    fun setPackageInfo(device: AndroidDevice?, packages: List<TargetPackageInfo>) {
        // An empty list is ignored so an existing map is not wiped, and results for another device
        // are dropped.
        if (deviceKey(device) != selectedDeviceKey || packages.isEmpty()) return
        // If a package name appears twice, the later entry wins.
        packageInfo = packages.associateBy { it.packageName }
        rebuildVisibleList()
    }

    fun setFilter(filter: ProcessFilter) {
        _uiState.value = _uiState.value.copy(filter = filter)
        rebuildVisibleList()
    }

    fun setQuery(query: String) {
        _uiState.value = _uiState.value.copy(query = query)
        rebuildVisibleList()
    }

    fun setSort(sort: ProcessSort, descending: Boolean = _uiState.value.descending) {
        _uiState.value = _uiState.value.copy(sort = sort, descending = descending)
        rebuildVisibleList()
    }

    fun toggleSortDirection() {
        _uiState.value = _uiState.value.copy(descending = !_uiState.value.descending)
        rebuildVisibleList()
    }

    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching turns that into
     * STANDARD.
     */
    val commandMode: ProcessCommandMode
        get() = runCatching {
            ProcessCommandMode.valueOf(
                preferences.getString(KEY_COMMAND_MODE, ProcessCommandMode.STANDARD.name)
                    ?: ProcessCommandMode.STANDARD.name
            )
        }.getOrDefault(ProcessCommandMode.STANDARD)

    fun setCommandMode(mode: ProcessCommandMode) {
        preferences.edit().putString(KEY_COMMAND_MODE, mode.name).apply()
        // Clearing forces the next privileged signal to run the id check again under the new mode.
        verifiedPrivilegedModes.clear()
    }

    fun refresh() {
        // A manual refresh during one already in flight is ignored.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { refreshAndWait() }
    }

    private suspend fun refreshAndWait() {
        if (_uiState.value.paused) return
        if (!refreshMutex.tryLock()) return
        try {
            // The spinner shows only while no listing exists, so periodic refreshes do not flash
            // it.
            _uiState.value = _uiState.value.copy(
                loading = sourceProcesses.value.isEmpty(),
                error = null
            )
            val requestedDeviceKey = selectedDeviceKey
            val result = repository.listProcesses(selectedDevice)
            val list = withContext(Dispatchers.Default) { parseProcesses(result) }
            // A listing for a device that is no longer selected is discarded.
            if (requestedDeviceKey != selectedDeviceKey) return
            // An empty parse counts as a failure. Before any snapshot, the first failure sets the
            // counter to 1 and 1 < 2, so loading continues with no error; the second reaches 2 and
            // shows the error. Once a snapshot exists, every failure shows the error at once and
            // the old list stays.
            if (list.isEmpty()) {
                if (!_uiState.value.hasProcessSnapshot) consecutiveInitialFailures++
                val keepTrying = !_uiState.value.hasProcessSnapshot &&
                    consecutiveInitialFailures < INITIAL_FAILURES_BEFORE_ERROR
                _uiState.value = _uiState.value.copy(
                    loading = keepTrying,
                    error = if (keepTrying) null else commandFailure("Could not read processes", result)
                )
                return
            }
            consecutiveInitialFailures = 0
            sourceProcesses.value = list
            _uiState.value = _uiState.value.copy(
                loading = false,
                hasProcessSnapshot = true,
                error = null,
                lastUpdatedMillis = System.currentTimeMillis()
            )
            rebuildVisibleList()
        } finally {
            // Unlocking in finally also covers cancellation, so a cancelled refresh does not block
            // all later ones.
            refreshMutex.unlock()
        }
    }

    private fun rebuildVisibleList() {
        rebuildJob?.cancel()
        rebuildJob = viewModelScope.launch {
            rebuildVisibleListAndWait()
        }
    }

    /**
     * The inputs are read once before switching dispatchers. The final copy reads _uiState again
     * so that changes made meanwhile are kept, and the rebuild those changes start replaces this
     * result.
     */
    private suspend fun rebuildVisibleListAndWait() {
        val processes = sourceProcesses.value
        val packages = packageInfo
        val state = _uiState.value
        val visible = withContext(Dispatchers.Default) {
            visibleProcesses(state, this@ProcessViewModel, processes, packages)
        }
        _uiState.value = _uiState.value.copy(
            processes = visible,
            classifyingApplications = state.classifyingApplications && packages.isEmpty()
        )
    }

    /**
     * For "com.example.app:remote", "com.example.app" is looked up; with no match the label is "",
     * packageName is null and isSystemApp is false.
     */
    internal fun enrich(
        processes: List<ProcessData>,
        packages: Map<String, TargetPackageInfo> = packageInfo
    ): List<ProcessData> =
        processes.map { data ->
            // Process names such as "package:service" belong to the package before the colon
            val info = packages[data.name.substringBefore(':')]
            data.copy(
                label = info?.label ?: "",
                packageName = info?.packageName,
                isSystemApp = info != null && info.isSystemApp
            )
        }

    /**
     * Cancels a running load and its shell command, marks all four sections LOADING, then runs the
     * commands one at a time in a single job.
     */
    fun loadDetails(process: ProcessData) {
        if (detailJob?.isActive == true) {
            detailJob?.cancel()
            repository.cancelActive()
        }
        _detailState.value = ProcessDetailUiState(
            process = process,
            memory = ProcessDetailSection(DetailState.LOADING),
            threads = ProcessDetailSection(DetailState.LOADING),
            openFiles = ProcessDetailSection(DetailState.LOADING),
            sockets = ProcessDetailSection(DetailState.LOADING)
        )
        detailJob = viewModelScope.launch {
            loadMemory(process)
            loadThreads(process)
            val openFilesOutput = loadOpenFiles(process)
            loadSockets(process, openFilesOutput)
        }
    }

    private suspend fun loadMemory(process: ProcessData) {
        val result = repository.execute(selectedDevice, "dumpsys meminfo ${process.pid}")
        val summary = withContext(Dispatchers.Default) { summarizeMemory(result) }
        updateDetail {
            it.copy(memory = result.toSection(summary))
        }
    }

    private suspend fun loadThreads(process: ProcessData) {
        // The columns are requested from ps for this PID; if needsFallback rejects the result,
        // every thread is listed and filtered down to this process.
        var result = repository.execute(
            selectedDevice,
            "ps -T -p ${process.pid} -o PID,TID,S,PRI,NI,%CPU,TNAME"
        )
        if (withContext(Dispatchers.Default) { needsFallback(result) }) {
            result = repository.execute(selectedDevice, "ps -T")
            if (result.succeeded) {
                val matchingOutput = withContext(Dispatchers.Default) {
                    matchingThreadLines(result, process)
                }
                // Output is replaced only when the fallback succeeded; a failed fallback is kept
                // so its failure is reported.
                result = result.copy(output = matchingOutput)
            }
        }
        val summary = withContext(Dispatchers.Default) { summarizeThreads(result) }
        updateDetail {
            it.copy(threads = result.toSection(summary))
        }
    }

    /**
     * Both commands always run: lsof, and a /proc loop printing "fdpath|target" for each
     * descriptor. lsof is shown when it succeeded with output; otherwise the /proc listing is
     * shown.
     */
    private suspend fun loadOpenFiles(process: ProcessData): String {
        val lsof = repository.execute(selectedDevice, "lsof -p ${process.pid}")
        val procFs = repository.execute(
            selectedDevice,
            "for f in /proc/${process.pid}/fd/*; do " +
                "printf '%s|' \"\$f\"; readlink \"\$f\"; " +
                "done"
        )
        val effective = if (lsof.succeeded && lsof.output.isNotBlank()) lsof else procFs
        val summary = withContext(Dispatchers.Default) { summarizeOpenFiles(effective) }
        updateDetail {
            it.copy(openFiles = effective.toSection(summary))
        }
        // Both outputs are returned, blank ones dropped and joined by a newline, so socket inodes
        // can be found in either.
        return listOf(lsof.output, procFs.output)
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    private suspend fun loadSockets(process: ProcessData, descriptorOutput: String) {
        val localInodes = withContext(Dispatchers.Default) { extractSocketInodes(descriptorOutput) }
        // With no socket inodes the network tables are not read at all.
        if (localInodes.isEmpty()) {
            updateDetail {
                it.copy(
                    sockets = ProcessDetailSection(
                        state = DetailState.UNAVAILABLE,
                        explanation = "No socket descriptors were exposed. The process may have no " +
                            "sockets, or this device blocks /proc access."
                    )
                )
            }
            return
        }
        // Each table follows a marker line, and stderr is discarded so a missing table only leaves
        // its section empty.
        val tables = repository.execute(
            selectedDevice,
            "echo __BJ_NET_tcp__; cat /proc/net/tcp 2>/dev/null; " +
                "echo __BJ_NET_tcp6__; cat /proc/net/tcp6 2>/dev/null; " +
                "echo __BJ_NET_udp__; cat /proc/net/udp 2>/dev/null; " +
                "echo __BJ_NET_udp6__; cat /proc/net/udp6 2>/dev/null; " +
                "echo __BJ_NET_unix__; cat /proc/net/unix 2>/dev/null"
        )
        val summary = withContext(Dispatchers.Default) {
            parseSockets(tables, localInodes)
        }
        val section = if (tables.succeeded && summary.isNotBlank()) {
            ProcessDetailSection(DetailState.AVAILABLE, summary, tables.output)
        } else {
            ProcessDetailSection(
                DetailState.UNAVAILABLE,
                rawOutput = tables.output,
                explanation = "Socket endpoints were not available. This Android build may restrict " +
                    "/proc/net or hide process ownership."
            )
        }
        updateDetail { it.copy(sockets = section) }
    }

    /**
     * Works only for processes that were enriched with a package name; the name is quoted for the
     * shell.
     */
    fun forceStop(process: ProcessData) {
        val packageName = process.packageName ?: return
        viewModelScope.launch {
            val result = repository.execute(selectedDevice, "am force-stop ${shellQuote(packageName)}")
            _messages.emit(
                if (result.succeeded) {
                    "Force-stop requested for $packageName"
                } else {
                    commandFailure("Could not force-stop $packageName", result)
                }
            )
            refresh()
        }
    }

    /**
     * Only TERM and KILL are accepted. The process list is read again so that a PID whose name
     * changed is not signalled.
     */
    fun signal(process: ProcessData, signal: String) {
        if (signal !in setOf("TERM", "KILL")) return
        viewModelScope.launch {
            val current = repository.listProcesses(selectedDevice).let {
                withContext(Dispatchers.Default) { findCurrentProcess(it, process) }
            }
            if (current == null || current.name != process.name) {
                _messages.emit("Process ${process.pid} has exited or its PID was reused")
                refresh()
                return@launch
            }
            val mode = commandMode
            if (!verifyCommandMode(mode)) return@launch
            // kill -0 tests permission to signal the process without sending any signal.
            val check = repository.execute(selectedDevice, wrapPrivileged("kill -0 ${process.pid}", mode))
            if (!check.succeeded) {
                _messages.emit(commandFailure("The selected command mode cannot signal this process", check))
                return@launch
            }
            val result = repository.execute(selectedDevice, wrapPrivileged("kill -$signal ${process.pid}", mode))
            _messages.emit(
                if (result.succeeded) {
                    "$signal sent to ${process.name}"
                } else {
                    commandFailure("Could not signal ${process.name}", result)
                }
            )
            refresh()
        }
    }

    fun clearDetails() {
        val cancelledLoading = detailJob?.isActive == true
        detailJob?.cancel()
        detailJob = null
        if (cancelledLoading) repository.cancelActive()
        _detailState.value = null
    }

    override fun onCleared() {
        repository.close()
        super.onCleared()
    }

    private fun needsDetailReload(state: ProcessDetailUiState): Boolean =
        listOf(state.memory, state.threads, state.openFiles, state.sockets).any {
            it.state == DetailState.LOADING || it.state == DetailState.IDLE
        }

    /**
     * STANDARD needs no check. Other modes run id once per device and mode, and pass only when the
     * output contains "uid=0".
     */
    private suspend fun verifyCommandMode(mode: ProcessCommandMode): Boolean {
        if (mode == ProcessCommandMode.STANDARD) return true
        val key = "${selectedDeviceKey}:${mode.name}"
        if (key in verifiedPrivilegedModes) return true
        val result = repository.execute(selectedDevice, wrapPrivileged("id", mode))
        val authorized = result.succeeded && result.output.contains("uid=0")
        if (authorized) {
            verifiedPrivilegedModes.add(key)
        } else {
            _messages.emit(commandFailure("${mode.name.lowercase()} did not provide root access", result))
        }
        return authorized
    }

    private fun wrapPrivileged(command: String, mode: ProcessCommandMode): String =
        when (mode) {
            ProcessCommandMode.STANDARD -> command
            ProcessCommandMode.SUDO -> "sudo $command"
            // The whole command is quoted so su receives it as a single -c argument.
            ProcessCommandMode.SU -> "su -c ${shellQuote(command)}"
        }

    /**
     * A section is AVAILABLE only when the command succeeded with non-blank output; otherwise the
     * raw output is kept next to a failure reason.
     */
    private fun ProcessShellResult.toSection(summary: String) =
        if (succeeded && output.isNotBlank()) {
            ProcessDetailSection(
                DetailState.AVAILABLE,
                summary,
                output,
                if (truncated) "Output was truncated to protect app memory." else ""
            )
        } else {
            ProcessDetailSection(
                DetailState.UNAVAILABLE,
                rawOutput = output,
                explanation = commandFailure("This diagnostic is unavailable", this)
            )
        }

    private fun updateDetail(transform: (ProcessDetailUiState) -> ProcessDetailUiState) {
        // After clearDetails the state is null and stays null, so late results are dropped.
        _detailState.value = _detailState.value?.let(transform)
    }

    private fun deviceKey(device: AndroidDevice?): String =
        device?.serial ?: device?.devpath ?: "default"

    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    private fun commandFailure(prefix: String, result: ProcessShellResult): String =
        "$prefix: " + when {
            result.timedOut -> "command timed out"
            result.error != null -> result.error
            result.output.isNotBlank() -> result.output.lineSequence().first().take(180)
            result.exitCode != null -> "exit code ${result.exitCode}"
            else -> "no output returned"
        }
}
