/*
 * Streams logcat from the ADB device supplied by the host activity into a scrolling list that can
 * be filtered. onResume registers the device broadcast receivers and calls start(). start()
 * launches an IO coroutine that connects a logcat shell and queues incoming lines. A child
 * coroutine drains that queue every 200 ms on the main thread, appends the lines to a capped list
 * and re-runs the adapter filter. onPause unregisters the receivers, and stop() cancels the job,
 * disconnects off the main thread and empties the list. Device events and swipe-to-refresh call
 * restart(), and the filter text and auto-scroll flag are kept in saved state and reapplied when
 * the menu is built.
 */
package eu.dranovo.hackendebug.logcat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.ShellConnection
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The host activity must implement AdbDeviceHolder, otherwise adbDeviceHolder stays null and
 * start() returns without streaming.
 */
class LeanLogcatFragment : Fragment() {

    private var layoutManager: FixLinearLayoutManager? = null
    private var adbDeviceHolder: AdbDeviceHolder? = null

    var logList: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Lines are kept in arrival order and capped at MAX_LIST_ENTRIES; every read and write goes
     * through the synchronized helpers on logLinesLock.
     */
    private val unfilteredListItems = ArrayList<String>()
    private val logLinesLock = Any()
    private var adapter: LogcatAdapter? = null

    /**
     * Volatile because the logcat coroutine sets it on an IO thread, while stop() reads and clears
     * it on the main thread.
     */
    @Volatile
    private var logcatConnection: ShellConnection? = null

    private var logcatJob: Job? = null

    /**
     * Can become null when restored from a bundle without the key; the menu checks treat null and
     * empty alike as no filter.
     */
    private var filterStr: String? = ""

    private var searchItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var logcatPauseItem: MenuItem? = null
    /**
     * When true, each posted batch tells the adapter to keep the list pinned to the newest line;
     * the pause menu item toggles it.
     */
    private var scrollToLastLine = true

    /**
     * Lazy so requireContext() runs only on first use inside the logcat coroutine, after the
     * fragment is attached.
     */
    private val adbClient: AdbClient2 by lazy {
        AdbClient2(AdbServerService.getClientToken(requireContext()))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val v: View = inflater.inflate(R.layout.logcat_fragment, container, false)

        setHasOptionsMenu(true)

        initView(v)
        return v
    }

    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh)
        swipeRefreshLayout!!.setOnRefreshListener { restart() }

        logList = v.findViewById(R.id.rv_log_list)
        logList!!.setHasFixedSize(true)

        layoutManager = FixLinearLayoutManager(context)
        logList!!.layoutManager = layoutManager
        // The adapter receives a function reference rather than the list, so each call gives it a
        // fresh copy.
        adapter = LogcatAdapter(::snapshotLogLines, logList)
        logList!!.adapter = adapter
        adapter!!.notifyDataSetChanged()

        // Returning false leaves the touch to the RecyclerView, so scrolling still works after the
        // keyboard is hidden.
        logList!!.setOnTouchListener { _, _ ->
            Utils.hideSoftKeyboard(context, view)
            false
        }
    }

    /**
     * Copies under the lock so callers can iterate while appendLogLines runs on another batch.
     */
    internal fun snapshotLogLines(): List<String> = synchronized(logLinesLock) {
        ArrayList(unfilteredListItems)
    }

    private fun appendLogLines(lines: List<String>) = synchronized(logLinesLock) {
        unfilteredListItems.addAll(lines)
        // Drop the oldest lines once the limit is exceeded
        if (unfilteredListItems.size > MAX_LIST_ENTRIES) {
            // Example: with 14990 lines and a 30-line batch the size is 15020, so subList(0, 20)
            // is cleared and the newest 15000 remain.
            unfilteredListItems.subList(0, unfilteredListItems.size - MAX_LIST_ENTRIES).clear()
        }
    }

    private fun clearLogLines() = synchronized(logLinesLock) {
        unfilteredListItems.clear()
    }

    /**
     * Writes to the same log.txt in the cache directory on each call; the path is returned even
     * when the write threw.
     */
    private fun generateLogFile(content: String): String {
        val fileName = "${requireContext().cacheDir.absolutePath}/log.txt"
        try {
            BufferedWriter(FileWriter(fileName)).use { bw -> bw.write(content) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fileName
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHolder")
            adbDeviceHolder = context
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Restore the expanded search view when a filter is set
        if (isVisibleToUser && filterStr != null && filterStr!!.isNotEmpty()) {
            if (searchItem != null) {
                searchItem!!.expandActionView()
            }
            searchView?.isIconified = false
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    fun clearLog() {
        clearLogLines()
        // Re-running the filter with the current text makes the adapter take the now empty
        // snapshot.
        adapter?.filter?.filter(filterStr)
    }

    override fun onResume() {
        super.onResume()

        // The registrations here match the unregister calls in onPause, so each receiver is active
        // only while the fragment is resumed.
        registerDeviceConnectedReceiver()

        registerDeviceSelectedReceiver()
        // start() returns early if a job is still active, so resuming never opens a second stream.
        start()

        Utils.hideSoftKeyboard(context, view)
    }

    override fun onPause() {
        super.onPause()

        requireContext().unregisterReceiver(mDeviceChangeReceiver)

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mDeviceSelectedReceiver)

        stop()
    }

    private fun registerDeviceConnectedReceiver() {
        val filter = IntentFilter()
        filter.addAction("action.adb.device.connected")
        filter.addAction("action.adb.device.disconnected")
        requireContext().regRec(mDeviceChangeReceiver, filter)
    }

    private fun registerDeviceSelectedReceiver() {
        val filter = IntentFilter("bugjaeger.action.device.selected")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mDeviceSelectedReceiver, filter)
    }

    /**
     * Both connect and disconnect events restart the stream so it follows the current device; the
     * serial is only logged.
     */
    private val mDeviceChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(TAG, "Device change detected $action")
            if (action == "action.adb.device.connected") {
                val serial = intent.getStringExtra("key_serial")
                Log.d(TAG, "Device connected $serial")
                restart()
            } else if (action == "action.adb.device.disconnected") {
                val serial = intent.getStringExtra("key_serial")
                Log.d(TAG, "Device disconnected $serial")
                restart()
            }
        }
    }

    private val mDeviceSelectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any device-selected broadcast restarts the stream against whatever device the holder
            // now returns.
            restart()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_go_bottom -> logList!!.scrollToPosition(adapter!!.itemCount - 1)
            R.id.action_go_top -> logList!!.scrollToPosition(0)
            R.id.action_pause -> {
                // Only flips the flag; streaming goes on and the change reaches the adapter with
                // the next posted batch.
                scrollToLastLine = !scrollToLastLine
                Log.d(TAG, "scrollToLastLine=$scrollToLastLine")
                if (scrollToLastLine) {
                    item.icon = requireContext().resources.getDrawable(R.drawable.ic_pause_circle_outline_blue_24dp, null)
                } else {
                    item.icon = requireContext().resources.getDrawable(R.drawable.ic_play_circle_outline_blue_24dp, null)
                }
            }
            R.id.action_share -> {
                adapter?.filter?.filter(filterStr)
                adapter?.notifyDataSetChanged()
                // Builds the shared text from the adapter's filtered lines, so what gets shared
                // depends on the current query.
                val shareText = Utils.buildMsg(adapter!!.filteredData, getString(R.string.share_msg_footer))
                if (shareText != null) {
                    // Texts of up to 3000 characters are shared inline; a 5000-character log is
                    // written to the cache file and shared as a file.
                    if (shareText.length <= 3000) {
                        Utils.share(requireContext(), getString(R.string.share_msg_subject_log), shareText.toString())
                    } else {
                        val logFile = generateLogFile(shareText.toString())
                        Utils.shareFile(context, getString(R.string.share_msg_subject_log),
                                getString(R.string.share_msg_footer), logFile)
                    }
                    Analytics.logAnalyticsEvent(context, "share_log")
                } else {
                    Utils.showShortToast(context, getString(R.string.share_no_data))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun start() {
        Log.d(TAG, "start()")
        // Guards against a second connection when start() runs again while the stream is live.
        if (logcatJob?.isActive == true) {
            Log.d(TAG, "Logcat job already running.")
            return
        }

        val device = adbDeviceHolder?.device
        if (device == null) {
            Log.w(TAG, "No device selected, not starting logcat.")
            // Without a device there is nothing to stream, so a pending swipe-refresh spinner is
            // cleared here.
            swipeRefreshLayout?.isRefreshing = false
            return
        }

        // Launched in lifecycleScope, so the job is cancelled when the fragment is destroyed as
        // well as by stop().
        logcatJob = lifecycleScope.launch(Dispatchers.IO) {
            // The reader fills this list and the UI loop drains it; the addAll and the
            // copy-and-clear both lock on the list itself.
            val pendingLines = mutableListOf<String>()

            // A child of the logcat job, so cancelling the job also ends this 200 ms batching
            // loop.
            launch {
                while (isActive) {
                    try {
                        delay(200) // Update UI ~5 times per second
                        if (pendingLines.isNotEmpty()) {
                            // Copy and clear happen under one lock, so lines added while a batch
                            // is being posted stay for the next round.
                            val itemsToPost = synchronized(pendingLines) {
                                pendingLines.toList().also { pendingLines.clear() }
                            }

                            // Appending and filtering run on the main thread; the first batch also
                            // hides the refresh spinner.
                            withContext(Dispatchers.Main) {
                                swipeRefreshLayout?.isRefreshing = false

                                appendLogLines(itemsToPost)

                                adapter?.scrollToLastLine = scrollToLastLine
                                adapter?.filter?.filter(filterStr)
                            }
                        }
                    } catch (throwable: Throwable) {
                        // Catching Throwable also catches the CancellationException from delay,
                        // after which isActive is false and the loop exits.
                        Log.e(TAG, "UI logcat updater loop failed", throwable)
                    }
                }
            }

            // connected is set before reading, so only failures to connect are retried; once a
            // stream opened, its end or failure ends the loop.
            var connected = false
            while (isActive && !connected) {
                try {
                    Log.d(TAG, "Attempting to connect logcat...")
                    val connection = adbClient.connectLogcat(device)
                    logcatConnection = connection
                    connected = true
                    Log.d(TAG, "Logcat connected, starting stream read.")
                    connection.read { buffer ->
                        val newLines = buffer.split('\n').filter { it.isNotBlank() }
                        if (newLines.isNotEmpty()) {
                            synchronized(pendingLines) {
                                pendingLines.addAll(newLines)
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    // Separates a real failure, retried after 3 s, from cancellation during
                    // connecting, which just ends the loop.
                    if (isActive) {
                        Log.e(TAG, "Failed to connect or read logcat: ${throwable.message}. Retrying in 3s...", throwable)
                        delay(3000)
                    } else {
                        Log.d(TAG, "Logcat job cancelled during connection attempt.")
                    }
                }
            }

            Log.d(TAG, "Logcat coroutine finished.")
            // Clears the spinner on the main thread once the stream has ended.
            withContext(Dispatchers.Main) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    fun stop() {
        Log.d(TAG, "stop()")
        if (logcatJob?.isActive == true) {
            logcatJob?.cancel()
        }
        // Nulling the job lets the next start() launch a new one at once, even if the old
        // coroutine is still unwinding.
        logcatJob = null

        // The field is taken and cleared first, and the disconnect runs on IO because it closes a
        // socket.
        val connection = logcatConnection
        logcatConnection = null
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                connection?.disconnect()
                Log.d(TAG, "Logcat connection disconnected.")
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting logcat socket", e)
            }
        }

        // Clearing here means every restart begins with an empty list.
        clearLogLines()
        adapter?.filter?.filter(filterStr)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.logcat_menu, menu)

        Utils.fixSearchViewColor(requireContext(), menu)
        searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem!!.actionView as SearchView?
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Storing the query keeps it for saved state and for the filter re-run on each
                // posted batch.
                filterStr = newText
                adapter!!.filter.filter(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                filterStr = query
                adapter!!.filter.filter(query)
                searchView!!.clearFocus()
                return true
            }
        })

        // Show the search view as an icon by default
        searchView!!.setIconifiedByDefault(true)

        if (filterStr != null && filterStr!!.isNotEmpty()) {
            Log.d(TAG, "restoring filterStr")

            // Restore expanded search view with the saved query
            searchView!!.isIconified = false
            searchItem!!.expandActionView()
            // Posted so the query is set after the view expands; submit=true runs
            // onQueryTextSubmit, which filters and clears focus.
            searchView!!.post { searchView!!.setQuery(filterStr, true) }
            searchView!!.clearFocus()
        }

        logcatPauseItem = menu.findItem(R.id.action_pause)
        // Picks the icon that matches the current scrollToLastLine, as the pause item handler
        // does.
        if (scrollToLastLine) {
            logcatPauseItem?.icon = requireContext().resources.getDrawable(R.drawable.ic_pause_circle_outline_blue_24dp, null)
        } else {
            logcatPauseItem?.icon = requireContext().resources.getDrawable(R.drawable.ic_play_circle_outline_blue_24dp, null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back with the same keys in onViewStateRestored.
        outState.putString("filterStr", filterStr)
        outState.putBoolean("scrollToLastLine", scrollToLastLine)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            filterStr = savedInstanceState.getString("filterStr")
            // A missing key gives false here, while the field itself starts as true.
            scrollToLastLine = savedInstanceState.getBoolean("scrollToLastLine", false)
        }
    }

    /**
     * stop() clears the lines and drops the connection, and start() then connects to whatever
     * device the holder returns now.
     */
    fun restart() {
        stop()
        start()
    }

    companion object {
        internal const val TAG = "LeanLogcat"
        /**
         * Upper bound on stored lines, enforced in appendLogLines by dropping the oldest.
         */
        private const val MAX_LIST_ENTRIES = 15000
    }
}
