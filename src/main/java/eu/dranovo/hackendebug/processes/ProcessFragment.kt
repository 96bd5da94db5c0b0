/*
 * Shows the process list of the device supplied by the host activity, turning each
 * ProcessViewModel uiState emission into the RecyclerView, progress, empty text, status line and
 * the filter, sort and pause controls. onResume and device selection start the view model for the
 * current device and begin loading package metadata; onPause stops the view model and cancels that
 * load. Package data arrives in two stages: a minimal list from the view model, then richer
 * entries from the activity-scoped PackageInfoModel within a timeout, merged so rich entries win.
 * Force stop and signal row actions need a confirmation dialog before the view model is called,
 * while details and copy act at once.
 */
package eu.dranovo.hackendebug.processes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.packages.PackageInfoModel
import eu.dranovo.hackendebug.utils.DeviceSelectedListener
import eu.dranovo.hackendebug.utils.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ProcessFragment : Fragment(), DeviceSelectedListener {

    companion object {
        /**
         * Keeps the text in the arguments bundle under "msg", so it is restored when the framework
         * re-creates the fragment.
         */
        fun newInstance(text: String): ProcessFragment {
            val f = ProcessFragment()
            val args = Bundle()
            args.putString("msg", text)
            f.arguments = args
            return f
        }

        /**
         * Caps the rich package fetch; when it expires, only the fallback entries published
         * earlier remain.
         */
        private const val PACKAGE_METADATA_TIMEOUT_MS = 10_000L
    }

    /**
     * Set only when the host activity implements AdbDeviceHolder; otherwise currentDevice()
     * returns null and the view model is started with no device.
     */
    private var adbDeviceHolder: AdbDeviceHolder? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var statusView: TextView? = null
    private var filterButton: Button? = null
    private var sortButton: Button? = null
    private var pauseButton: ImageButton? = null
    private var emptyView: TextView? = null
    private var progressView: ProgressBar? = null
    /**
     * Created in onViewCreated; render runs only from the collector launched there, so it never
     * sees this uninitialised.
     */
    private lateinit var adapter: ProcessAdapter
    /**
     * Holds the latest package load; the load's finally block compares against it by identity so a
     * superseded load does not end the loading state of its replacement.
     */
    private var packageLoadJob: Job? = null
    private val processViewModel: ProcessViewModel by viewModels()
    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance, while
     * processViewModel belongs to this fragment.
     */
    private val packageInfoModel: PackageInfoModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        adbDeviceHolder = context as? AdbDeviceHolder
    }

    override fun onDetach() {
        adbDeviceHolder = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.process_fragment, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.process_menu, menu)
        Utils.fixSearchViewColor(context, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = getString(R.string.process_search_hint)
        // Restores the current query when the menu is rebuilt; the listener is attached
        // afterwards, so this restore does not call setQuery again.
        searchView.setQuery(processViewModel.uiState.value.query, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                processViewModel.setQuery(query)
                // Clearing focus dismisses the keyboard after submit; the query was already
                // applied on each change.
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                processViewModel.setQuery(newText)
                return true
            }
        })
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so the adapter is detached and all view references
        // dropped to avoid keeping the old view tree alive.
        recyclerView?.adapter = null
        recyclerView = null
        swipeRefresh = null
        statusView = null
        filterButton = null
        sortButton = null
        pauseButton = null
        emptyView = null
        progressView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.rv_process_list)
        swipeRefresh = view.findViewById(R.id.swiperefresh_processes)
        statusView = view.findViewById(R.id.tv_process_status)
        filterButton = view.findViewById(R.id.but_process_filter)
        sortButton = view.findViewById(R.id.but_process_sort)
        pauseButton = view.findViewById(R.id.but_process_pause)
        emptyView = view.findViewById(R.id.tv_process_empty)
        progressView = view.findViewById(R.id.progress_processes)
        // The icon lookup yields null when no device is present, so rows can be drawn before a
        // device is chosen.
        adapter = ProcessAdapter(
            { packageName -> currentDevice()?.let { packageInfoModel.getIcon(it, packageName) } },
            ::showDetails,
            ::confirmForceStop,
            ::confirmSignal,
            ::copyProcessInfo
        )
        recyclerView?.let { recycler ->
            recycler.layoutManager = LinearLayoutManager(recycler.context)
            recycler.setHasFixedSize(true)
            recycler.adapter = adapter
            // Hide the soft keyboard (e.g. from the search view) when the list is touched
            recycler.setOnTouchListener { _, _ ->
                val inputMethodManager =
                    requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Returns false so the touch still reaches scrolling and row clicks after the
                // keyboard is hidden.
                inputMethodManager.hideSoftInputFromWindow(recycler.windowToken, 0)
                false
            }
        }
        swipeRefresh?.setOnRefreshListener { processViewModel.refresh() }
        filterButton?.setOnClickListener { showFilterDialog() }
        sortButton?.setOnClickListener { showSortDialog() }
        pauseButton?.setOnClickListener { togglePaused() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view drops below STARTED and launched again
            // on return, so no rendering happens while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { processViewModel.uiState.collect(::render) }
                launch {
                    // A message that arrives while the view is detached is dropped rather than
                    // shown later.
                    processViewModel.messages.collect { message ->
                        if (view.isAttachedToWindow)
                            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * The view model follows the new device at once, but package loading waits until STARTED,
     * since onResume starts it for the current device anyway.
     */
    override fun onDeviceSelected(device: AndroidDevice?) {
        processViewModel.start(device)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            loadPackageInfo(device)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.action_share -> {
                shareProcesses()
                true
            }
            R.id.action_process_command_mode -> {
                showCommandModeDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Paired with onPause: process refreshing and package loading run only while the fragment is
     * resumed.
     */
    override fun onResume() {
        super.onResume()
        val device = currentDevice()
        processViewModel.start(device)
        loadPackageInfo(device)
    }

    override fun onPause() {
        processViewModel.stop()
        // Cancelling runs the load's finally block, which ends the loading state only if this job
        // is still the current one.
        packageLoadJob?.cancel()
        packageLoadJob = null
        super.onPause()
    }

    private fun showDetails(process: ProcessData) {
        processViewModel.loadDetails(process)
        // Details are requested on every tap, but the tag check keeps a second dialog from
        // stacking over an open one.
        if (childFragmentManager.findFragmentByTag("ProcessDetailDialog") == null)
            ProcessDetailDialogFragment().show(childFragmentManager, "ProcessDetailDialog")
    }

    private fun confirmForceStop(process: ProcessData) {
        // Processes without a package name cannot be force-stopped, so the action silently does
        // nothing.
        val packageName = process.packageName ?: return
        val messageRes = if (process.isSystemApp) {
            R.string.process_confirm_force_stop_system
        } else {
            R.string.process_confirm_force_stop
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.action_force_stop)
            .setMessage(getString(messageRes, packageName))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.action_force_stop) { _, _ ->
                processViewModel.forceStop(process)
            }
            .show()
    }

    private fun confirmSignal(process: ProcessData, signal: String) {
        // Only the exact string "KILL" gets the kill wording; any other signal name uses the
        // terminate text.
        val message = if (signal == "KILL") {
            getString(R.string.process_confirm_kill, process.name, process.pid)
        } else {
            getString(R.string.process_confirm_term, process.name, process.pid)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.process_send_signal_title, signal))
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.process_send) { _, _ ->
                processViewModel.signal(process, signal)
            }
            .show()
    }

    private fun copyProcessInfo(process: ProcessData) {
        // One tab-separated KEY and value pair per line; PACKAGE appears only when known and the
        // last line has no trailing newline.
        val info = buildString {
            appendLine("NAME\t${process.name}")
            process.packageName?.let { appendLine("PACKAGE\t$it") }
            appendLine("USER\t${process.user}")
            appendLine("PID\t${process.pid}")
            appendLine("PPID\t${process.ppid}")
            appendLine("STATE\t${process.state}")
            appendLine("RSS_KB\t${process.rssKb}")
            append("VSZ_KB\t${process.vszKb}")
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(getString(R.string.processes), info)
        )
        Snackbar.make(requireView(), R.string.process_copied, Snackbar.LENGTH_SHORT).show()
    }

    private fun currentDevice(): AndroidDevice? = adbDeviceHolder?.device

    /**
     * Treats a device as usable only when its stateStr is "device"; any other state, or null,
     * loads with a null device. For example an "offline" device skips the rich fetch and, when the
     * minimal list is empty, ends right after that stage.
     */
    private fun loadPackageInfo(device: AndroidDevice?) {
        val selectedDevice = device?.takeIf { it.stateStr == "device" }
        // The view model decides whether loading is needed, so repeated calls from render and
        // onResume do not restart a completed load.
        if (!processViewModel.needsPackageInfo(selectedDevice)) return
        packageLoadJob?.cancel()
        processViewModel.beginPackageInfoLoading(selectedDevice)
        // Uses the fragment's lifecycleScope, not the view's, so the load survives view
        // re-creation until onPause cancels it.
        val loadJob = lifecycleScope.launch {
            try {
                val fallbackPackages = processViewModel.loadMinimalPackageInfo(selectedDevice)
                // Fallback entries are published at once so rows get package data before the
                // slower rich fetch.
                if (fallbackPackages.isNotEmpty())
                    processViewModel.setPackageInfo(selectedDevice, fallbackPackages)
                else if (selectedDevice == null) return@launch

                val richPackages = withTimeoutOrNull(PACKAGE_METADATA_TIMEOUT_MS) {
                    withContext(Dispatchers.IO) {
                        try {
                            // A null device yields an empty list, which leaves only the fallback
                            // entries in place.
                            packageInfoModel.getPackages(selectedDevice ?: return@withContext emptyList())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            emptyList()
                        }
                    }
                }.orEmpty()
                if (richPackages.isNotEmpty()) {
                    // Rich entries take precedence; fallback entries only fill in missing packages
                    val seen = HashSet<String?>()
                    processViewModel.setPackageInfo(
                        selectedDevice,
                        (richPackages + fallbackPackages).filter { seen.add(it.packageName) }
                    )
                }
            } finally {
                // The finally block also runs on cancellation; this identity check stops an older,
                // replaced job from ending the loading state of the newer one.
                if (packageLoadJob === kotlin.coroutines.coroutineContext[Job]) {
                    processViewModel.finishPackageInfoLoading(selectedDevice)
                }
            }
        }
        packageLoadJob = loadJob
    }

    /**
     * The view model may run on a different device than the host now reports; an online mismatch
     * restarts it and skips this frame.
     */
    private fun render(state: ProcessUiState) {
        val device = currentDevice()
        if (device?.stateStr == "device" &&
            !processViewModel.isSelectedDevice(device)) {
            processViewModel.start(device)
            return
        }

        // Retries package loading once processes are known and no load is running, covering a
        // needsPackageInfo check that was false earlier.
        if (state.hasProcessSnapshot &&
            packageLoadJob?.isActive != true &&
            processViewModel.needsPackageInfo(device)) {
            loadPackageInfo(device)
        }

        adapter.submitList(state.processes)
        // Under the APPLICATIONS filter, an empty list during classification means "not sorted
        // yet" rather than "no results", so the spinner shows instead of the empty text.
        val isClassifyingVisibleApplications = state.filter == ProcessFilter.APPLICATIONS &&
                state.classifyingApplications &&
                state.processes.isEmpty()
        // The pull-to-refresh indicator is shown only over existing rows; a load with no rows uses
        // the central progress bar instead.
        swipeRefresh?.isRefreshing = state.loading && state.processes.isNotEmpty()
        progressView?.visibility =
            if ((state.loading && state.processes.isEmpty()) ||
                isClassifyingVisibleApplications) {
                View.VISIBLE
            } else {
                View.GONE
            }
        emptyView?.visibility =
            if (!state.loading && !isClassifyingVisibleApplications && state.processes.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // An error replaces the generic no-results text in the empty view.
        emptyView?.text = state.error ?: getString(R.string.process_no_results)

        // Priority is error, then first load before any process snapshot, then the paused notice;
        // otherwise the status line is hidden.
        val status = state.error
            ?: if (state.loading && !state.hasProcessSnapshot)
                getString(R.string.process_loading)
            else if (state.paused)
                getString(R.string.process_auto_refresh_paused)
            else null
        statusView?.visibility = if (status != null) View.VISIBLE else View.GONE
        statusView?.text = status

        // The count is the size of the already filtered list, not the device's total process
        // count.
        filterButton?.text =
            if (state.filter == ProcessFilter.APPLICATIONS && state.classifyingApplications) {
                getString(R.string.process_filter_apps_loading)
            } else {
                getString(
                    when (state.filter) {
                        ProcessFilter.ALL -> R.string.process_filter_all_count
                        ProcessFilter.APPLICATIONS -> R.string.process_filter_apps_count
                        ProcessFilter.SYSTEM -> R.string.process_filter_system_count
                    },
                    state.processes.size
                )
            }
        sortButton?.text = getString(
            R.string.process_sort_button,
            getString(sortLabel(state.sort)),
            getString(
                if (state.descending) R.string.process_sort_down
                else R.string.process_sort_up
            )
        )

        val pauseLabel = getString(
            if (state.paused) R.string.process_resume_refresh else R.string.process_pause_refresh
        )
        // The icon shows the action a tap performs, play when paused and pause when running, with
        // a matching content description.
        pauseButton?.setImageResource(
            if (state.paused) {
                R.drawable.ic_play_circle_outline_blue_24dp
            } else {
                R.drawable.ic_pause_circle_outline_blue_24dp
            }
        )
        pauseButton?.contentDescription = pauseLabel
    }

    private fun shareProcesses() {
        // Shares the list as currently filtered and sorted, not every process on the device.
        val processes = processViewModel.uiState.value.processes
        if (processes.isEmpty()) {
            Utils.showShortToast(context, getString(R.string.share_no_data))
            return
        }
        // The header columns follow the same order as the fields in each row below.
        val lines = mutableListOf("USER\tPID\tPPID\tVSZ\tRSS\tSTAT\tNAME")
        processes.forEach {
            lines.add("${it.user}\t${it.pid}\t${it.ppid}\t${it.vszKb}\t${it.rssKb}\t${it.state}\t${it.name}")
        }
        // When buildMsg returns null nothing is shared and no analytics event is logged.
        val message = Utils.buildMsg(lines, getString(R.string.share_msg_footer)) ?: return
        Utils.share(context, getString(R.string.share_msg_subject_process), message.toString())
        Analytics.logAnalyticsEvent(context, "share_process_list")
    }

    private fun showCommandModeDialog() {
        val values = ProcessCommandMode.values()
        // Labels must follow ProcessCommandMode declaration order, since the preselection uses
        // ordinal and the click maps index to values[index].
        val labels = arrayOf(
            getString(R.string.process_command_standard),
            getString(R.string.process_command_su),
            getString(R.string.process_command_sudo)
        )
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.process_command_mode)
            .setMessage(R.string.process_command_mode_explanation)
            .setSingleChoiceItems(
                labels,
                processViewModel.commandMode.ordinal
            ) { dialog, index ->
                processViewModel.setCommandMode(values[index])
                dialog.dismiss()
            }
            .show()
    }

    private fun showFilterDialog() {
        // Labels must follow ProcessFilter declaration order, since the checked item is the
        // ordinal and the click maps index to values[index].
        val labels = arrayOf(
            getString(R.string.process_filter_all),
            getString(R.string.process_filter_apps),
            getString(R.string.process_filter_system)
        )
        val values = ProcessFilter.values()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.label_filter)
            .setSingleChoiceItems(labels, processViewModel.uiState.value.filter.ordinal) { dialog, index ->
                processViewModel.setFilter(values[index])
                dialog.dismiss()
            }
            .show()
    }

    private fun showSortDialog() {
        // Labels must follow ProcessSort declaration order; unlike sortLabel, this list maps only
        // by position.
        val labels = arrayOf(
            getString(R.string.sort_name),
            getString(R.string.process_sort_memory),
            getString(R.string.process_sort_pid),
            getString(R.string.process_sort_user),
            getString(R.string.process_sort_state)
        )
        val values = ProcessSort.values()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.process_sort_title)
            .setSingleChoiceItems(labels, processViewModel.uiState.value.sort.ordinal) { dialog, index ->
                processViewModel.setSort(values[index])
                dialog.dismiss()
            }
            .setNeutralButton(
                if (processViewModel.uiState.value.descending) {
                    R.string.process_sort_ascending
                } else {
                    R.string.process_sort_descending
                }
            ) { _, _ -> processViewModel.toggleSortDirection() }
            .show()
    }

    /**
     * The when expression covers each ProcessSort constant by name, so the sort button's label
     * does not depend on declaration order.
     */
    private fun sortLabel(sort: ProcessSort): Int = when (sort) {
        ProcessSort.NAME -> R.string.sort_name
        ProcessSort.MEMORY -> R.string.process_sort_memory
        ProcessSort.PID -> R.string.process_sort_pid
        ProcessSort.USER -> R.string.process_sort_user
        ProcessSort.STATE -> R.string.process_sort_state
    }

    private fun togglePaused() {
        processViewModel.togglePaused()
        // Rebuilds the options menu after the pause state changes; onCreateOptionsMenu restores
        // the search query during the rebuild.
        requireActivity().invalidateOptionsMenu()
    }
}
