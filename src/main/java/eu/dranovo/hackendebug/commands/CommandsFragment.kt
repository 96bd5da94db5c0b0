/*
 * Shows a searchable list of built-in and saved custom commands. From the list the user can run,
 * stop, edit, pin, hide or remove a command, and the output of the last run is shown in a text
 * view. Run and stop requests go out as local broadcasts naming CommandQueueService, and
 * commandQueueReceiver, active only between onResume and onPause, feeds back results and executing
 * states. unfilteredListItems holds every loaded command in pinned-then-sorted order. listItems is
 * the adapter's live list: the filtered commands plus native ads inserted between them. Pinned ids
 * live in a LinkedHashSet shared with the adapter and are mirrored into shared preferences.
 */
package eu.dranovo.hackendebug.commands

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.TryRoom
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.SearchDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively
import kotlin.io.walkTopDown

class CommandsFragment : Fragment() {
    /**
     * Created in initView over listItems, so any call that reaches it before onCreateView would
     * throw; removeShownAds checks isInitialized for that reason.
     */
    lateinit var adapter: CommandsAdapter
    private var layoutManager: FixLinearLayoutManager? = null
    var listRv: RecyclerView? = null
    var resultTv: TextView? = null
    var butExpandResult: ImageButton? = null
    private var searchView: SearchView? = null
    private var suggestionAdapter: SimpleCursorAdapter? = null

    /**
     * Handed to the adapter by reference, so it is always cleared and refilled in place, never
     * reassigned. It mixes Command and NativeAd entries, hence the Any element type.
     */
    var listItems: MutableList<Any> = ArrayList<Any>()
    /**
     * Every loaded command, sorted with pinned ids first. listItems is filled from it by
     * reference, so the receiver can set isExecuting here and the change shows in the visible rows
     * after a notify.
     */
    val unfilteredListItems = ArrayList<Command>()
    /**
     * Insertion-ordered, and its iteration order is the pin order that sortByPinnedOrder reads.
     * The same instance is passed to CommandsAdapter, so it must be changed in place, never
     * replaced.
     */
    private val pinnedIDs = LinkedHashSet<String>()
    /**
     * Last query passed to performFiltering. onPin reapplies it, and setMenuVisibility empties it
     * when the menu is hidden.
     */
    private var filterStr: String? = ""

    /**
     * Words taken from command ids by initSearchSuggestions and offered as search suggestions.
     */
    private val suggestions = ArrayList<String>()

    /**
     * Set in onAttach only when the host context implements AdbDeviceHolder. While it is null,
     * sendRequest leaves the command's device as it was.
     */
    @Volatile
    private var adbDeviceHolder: AdbDeviceHolder? = null
    private val mtx = Any()

    /**
     * Handles the three actions registered in registerCommandQueueReceiver. Commands are matched
     * by id against unfilteredListItems, and ids that are not found change nothing.
     */
    internal var commandQueueReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "eu.dranovo.hackendebug.full.action.command.result" -> {
                    val result = intent.getStringExtra("key.result")
                    // lifecycleScope runs on the main dispatcher, so the TextView is updated on
                    // the UI thread even though the broadcast may carry a long result.
                    lifecycleScope.launch { resultTv?.text = result }
                }
                "eu.dranovo.hackendebug.full.action.command.list" -> {
                    val list = intent.getParcelableArrayListExtra<Command>("key.commands.list")
                    if (list != null) {
                        // Only sets the flag to true for queued commands; commands missing from
                        // the list keep their current state, so this marks queue contents rather
                        // than rebuilding every state.
                        for (cmd in list) {
                            val foundCmd =
                                unfilteredListItems.find { c -> c.id == cmd.id }
                            if (foundCmd != null) {
                                foundCmd.isExecuting = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
                "eu.dranovo.hackendebug.full.action.command.state.changed" -> {
                    // The non-null assertion throws if a state-changed broadcast arrives without
                    // the command extra.
                    val cmd = intent.getParcelableExtra<Command>("key.command")!!
                    val id = cmd.id
                    val state = cmd.isExecuting

                    val command = unfilteredListItems.firstOrNull { c -> c.id == id }

                    if (command != null) {
                        command.isExecuting = state
                    }
                    else
                    {
                        Log.d(TAG, "Could not find command in list " + id)
                    }

                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Callbacks from rows of CommandsAdapter; each one takes the row's Command and may receive
     * null.
     */
    private val listener: CommandsAdapter.CommandListener = object : CommandsAdapter.CommandListener {
        override fun onStart(cmd: Command?) {
            // Old output is cleared before queueing so it is not mistaken for the new command's
            // result.
            resultTv!!.text = ""
            sendRequest("eu.dranovo.hackendebug.full.action.command.enqueue", cmd!!)
            reportCommandUsage(cmd)
        }

        override fun onStop(cmd: Command?) {
            sendRequest("eu.dranovo.hackendebug.full.action.command.dequeue", cmd!!)
        }

        override fun onChange(cmd: Command?) {
            val customCommandDialog: CustomCommandDialog = CustomCommandDialog.create(cmd)
            if (!customCommandDialog.isAdded && !customCommandDialog.isVisible) {
                // The target fragment and request code route the dialog result to
                // onActivityResult, which reloads the list when the dialog returns ACTION_SAVE.
                customCommandDialog.setTargetFragment(this@CommandsFragment, CUSTOM_COMMAND_DIALOG_CODE)
                customCommandDialog.show(requireFragmentManager())
            }
        }

        override fun onRemove(cmd: Command?) {
            // The command id is given to the dialog; on a yes answer onActivityResult reads the id
            // to remove from the result intent's extra.
            val confirmationDialog: ConfirmationDialog = ConfirmationDialog.create(cmd!!.id, "Remove  " + cmd.id + "?")
            if (!confirmationDialog.isAdded && !confirmationDialog.isVisible) {
                confirmationDialog.setTargetFragment(this@CommandsFragment, CONFIRMATION_DIALOG_DISMISSED_CODE)
                confirmationDialog.show(requireActivity().supportFragmentManager)
            }
        }

        override fun onHide(cmd: Command?) {
            lifecycleScope.launch(Dispatchers.Main) {
                hideCommand(cmd)
            }
        }

        override fun onPin(cmd: Command?) {
            // Toggles the pin, so pressing a pinned command again unpins it. A newly pinned id
            // goes to the end of the set's iteration order, which sortByPinnedOrder turns into the
            // top of the list.
            if (pinnedIDs.contains(cmd?.id)) {
                pinnedIDs.remove(cmd?.id)
            } else {
                cmd?.id?.let { pinnedIDs.add(it) }
            }
            // clear() followed by putStringSet rewrites the whole file, so the stored set always
            // equals pinnedIDs. A stored string set keeps no order, so after a restart the pin
            // order follows the order in which the set is read back.
            requireContext().getSharedPreferences(PINNED_COMMAND_PREFS, Context.MODE_PRIVATE).edit().clear().putStringSet("pinnedIDs", pinnedIDs).apply()
            sortByPinnedOrder()
            // Reapplies the current query so the visible list picks up the new order without
            // dropping the filter.
            performFiltering(filterStr ?: "")
        }
    }

    /**
     * Wires the search action view to live filtering and word suggestions. Any exception is logged
     * and swallowed, so menu creation still finishes without search.
     */
    private fun initSearchView(menu: Menu) {
        try {
            val searchItem = menu.findItem(R.id.action_search)
            searchView = searchItem.actionView as SearchView
            // Starts with a null cursor and maps the COL_LABEL column onto text1.
            // Utils.provideSuggestions supplies matching cursors as the query changes.
            suggestionAdapter = SimpleCursorAdapter(
                requireContext(),
                android.R.layout.simple_list_item_1,
                null,
                arrayOf<String?>(COL_LABEL),
                intArrayOf(android.R.id.text1),
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            )
            searchView!!.suggestionsAdapter = suggestionAdapter
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    performFiltering(query)
                    searchView!!.clearFocus()
                    return true
                }

                // Every keystroke refilters the list at once and refreshes the suggestion cursor
                // from the words in suggestions.
                override fun onQueryTextChange(newText: String): Boolean {
                    performFiltering(newText)
                    Utils.provideSuggestions(
                        suggestionAdapter,
                        suggestions,
                        newText,
                        COL_LABEL
                    )
                    return true
                }
            })
            searchView!!.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return Utils.applySuggestion(searchView, suggestionAdapter, position, COL_LABEL)
                }

                override fun onSuggestionClick(position: Int): Boolean {
                    return Utils.applySuggestion(searchView, suggestionAdapter, position, COL_LABEL)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView(v: View) {
        resultTv = v.findViewById<View?>(R.id.tv_result) as TextView
        butExpandResult = v.findViewById<View?>(R.id.ibExpandResultToDialog) as ImageButton?

        if (butExpandResult != null) {
            // Opens the current result in a SearchDialog, one entry per output line.
            butExpandResult!!.setOnClickListener {
                val dialog: SearchDialog = SearchDialog.create(
                    "Command result:",
                    resultTv!!.text.toString().split("\n")
                )
                if (!dialog.isAdded && !dialog.isVisible) {
                    dialog.setTargetFragment(this@CommandsFragment, SEARCH_DIALOG_DISMISSED_CODE)
                    dialog.show(fragmentManager)
                }
            }
        }

        // Touching the result reveals the expand button only when there is text. Returning false
        // leaves the touch to the TextView's normal handling.
        resultTv!!.setOnTouchListener { _: View?, _: MotionEvent? ->
            if (resultTv!!.length() > 0) butExpandResult!!.visibility = View.VISIBLE
            false
        }

        listRv = v.findViewById<View?>(R.id.rv_command_list) as RecyclerView
        // Any touch on the list hides the keyboard and the expand button. Returning false keeps
        // scrolling and row clicks working.
        listRv!!.setOnTouchListener { _: View?, _: MotionEvent? ->
            Utils.hideSoftKeyboard(context, view)
            butExpandResult!!.visibility = View.GONE
            false
        }
        layoutManager = FixLinearLayoutManager(context)
        listRv!!.layoutManager = layoutManager

        // The adapter gets listItems and pinnedIDs by reference, so later in-place changes to
        // either appear after the next notify call.
        adapter = CommandsAdapter(listItems, listener, pinnedIDs)
        listRv!!.adapter = adapter
        listRv!!.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Main-looper handler for the delayed ad refresh. onDestroy and cleanupNativeAds drop its
        // pending callbacks.
        adRefreshHandler = Handler(Looper.getMainLooper())
        Log.d(TAG, "tst looper initialized")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.command_menu, menu)
        Utils.fixSearchViewColor(requireContext(), menu)
        initSearchView(menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val v: View = inflater.inflate(R.layout.commands_fragment, container, false)
        // Needed for onCreateOptionsMenu to run and build the search, share and add actions.
        setHasOptionsMenu(true)
        initView(v)
        // Restores the text that onSaveInstanceState stored under "resultTv".
        if (savedInstanceState != null) {
            val text = savedInstanceState.getString("resultTv", "")
            resultTv!!.text = text
        }
        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                val text = resultTv!!.text
                // Concatenating with an empty string turns the CharSequence into a String for the
                // length checks.
                val msg = "" + text
                if (msg.isNotEmpty()) {
                    val finalMsg =
                        msg + "\n\n" + getString(R.string.share_msg_footer)
                    // Results of up to 3000 characters, footer included, are shared as plain text.
                    // Longer ones go to command_result.txt in the cache and are shared as a file,
                    // with the footer as the message. For example, a 2990-character output plus
                    // its footer exceeds the limit and takes the file path.
                    if (finalMsg.length <= 3000) {
                        Utils.share(
                            requireContext(),
                            getString(R.string.share_msg_subject_command),
                            finalMsg
                        )
                    } else {
                        val filename = Utils.generateCacheFile(requireContext(), "command_result.txt", finalMsg)
                        Utils.shareFile(
                            context,
                            getString(R.string.share_msg_subject_command),
                            getString(R.string.share_msg_footer),
                            filename
                        )
                    }
                    Analytics.logAnalyticsEvent(context, "share_cmd_result")
                } else {
                    Snackbar.make(requireView(), getString(R.string.share_no_data), Snackbar.LENGTH_SHORT).show()
                }
            }
            R.id.action_add -> {
                // A null command makes the dialog create a new custom command rather than edit
                // one.
                val customCommandDialog: CustomCommandDialog = CustomCommandDialog.create(null)
                if (!customCommandDialog.isAdded && !customCommandDialog.isVisible) {
                    customCommandDialog.setTargetFragment(this, CUSTOM_COMMAND_DIALOG_CODE)
                    customCommandDialog.show(requireFragmentManager())
                }
            }
        }
        // Always returns the superclass result, even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
            // The stored text is read back in onCreateView.
            outState.putString("resultTv", resultTv?.text.toString())
        } catch (e: Exception) {
            logException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no updates arrive while paused. onResume
        // asks for the queued list again to catch up on anything missed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(commandQueueReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The list request is sent only after the receiver is registered, so its reply is not
        // lost.
        tryStartService()
        loadCommandList()
        registerCommandQueueReceiver()
        requestEnqueuedList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Ads sit inside listItems and are shown through this view's adapter, so they are
        // destroyed while the view still exists.
        cleanupNativeAds()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        adRefreshHandler?.removeCallbacksAndMessages(null)
        cleanupNativeAds()
        Log.d(TAG, "tst looper cleaned up")
    }

    /**
     * Built-ins and saved commands load on IO in separate try blocks, so a failure in one leaves
     * only that part empty. The merged list is then sorted and copied into listItems on the main
     * thread.
     */
    internal fun loadCommandList() {
        lifecycleScope.launch(Dispatchers.Main) {
            var builtins: List<Command> = emptyList()
            try {
                builtins = withContext(Dispatchers.IO) {
                    loadBuiltIns()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
            }
            var customs: List<Command> = emptyList()
            try {
                customs = withContext(Dispatchers.IO) {
                    loadSavedCommands(requireContext())
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
            }
            try {
                loadPinnedOrder()
                // Both lists are cleared first because this runs again on every resume, save and
                // removal, and would otherwise duplicate entries.
                unfilteredListItems.clear()
                listItems.clear()
                unfilteredListItems.addAll(builtins)
                unfilteredListItems.addAll(customs)
                sortByPinnedOrder()
                listItems.addAll(unfilteredListItems)
                adapter.notifyDataSetChanged()
                initSearchSuggestions()
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
            }
        }
    }

    /**
     * Reads the saved pinned ids on IO and merges them into the existing set instance.
     */
    private suspend fun loadPinnedOrder() {
        val savedSet = withContext(Dispatchers.IO) {
            requireContext().getSharedPreferences(PINNED_COMMAND_PREFS, Context.MODE_PRIVATE)
                .getStringSet("pinnedIDs", emptySet()) ?: emptySet()
        }
        // Updated in place because the adapter holds the same set instance. Ids already held keep
        // their order, and saved ids not yet held are appended.
        pinnedIDs.retainAll(savedSet)
        pinnedIDs.addAll(savedSet)
    }

    /**
     * Pinned commands sort before unpinned ones. Among pinned commands the later position in
     * pinnedIDs wins: with pinnedIDs [a, b], comparing a to b gives indexes 0 and 1, 0 > 1 is
     * false, so the result is 1 and b is listed above a. Unpinned commands put built-ins first and
     * then sort by id.
     */
    private fun sortByPinnedOrder() {
        Collections.sort(unfilteredListItems) { item1, item2 ->
            return@sort if (pinnedIDs.contains(item1.id) && !pinnedIDs.contains(item2.id)) {
                -1
            } else if (!pinnedIDs.contains(item1.id) && pinnedIDs.contains(item2.id)) {
                1
            } else if (pinnedIDs.contains(item1.id) && pinnedIDs.contains(item2.id)) {
                val idsAsList = pinnedIDs.toList()
                return@sort if (idsAsList.indexOf(item1.id) > idsAsList.indexOf(item2.id)) -1 else 1
            } else if (pinnedIDs.contains(item1.id) || pinnedIDs.contains(item2.id)) {
                return@sort 0
            } else {
                // A command counts as built-in when some built-in's localized name equals its id.
                // The whole built-in list is scanned again for every comparison.
                val isItem1Builtin =
                    BuiltinCommandsHolder.getBuiltins()
                        .firstOrNull { c -> c.getName(requireContext()) == item1.id } != null
                val isItem2Builtin =
                    BuiltinCommandsHolder.getBuiltins()
                        .firstOrNull { c -> c.getName(requireContext()) == item2.id } != null
                if (isItem1Builtin && !isItem2Builtin) {
                    return@sort -1
                } else if (!isItem1Builtin && isItem2Builtin) {
                    return@sort 1
                }
                // String.compareTo is case-sensitive, so an id starting with "Z" sorts before one
                // starting with "a".
                return@sort item1.id.orEmpty().compareTo(item2.id.orEmpty())
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AdbDeviceHolder) {
            synchronized(mtx) { this@CommandsFragment.adbDeviceHolder = context }
        }
    }

    /**
     * Receives results from the dialogs that named this fragment as their target.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CUSTOM_COMMAND_DIALOG_CODE &&
            resultCode == CustomCommandDialog.ACTION_SAVE
        ) {
            loadCommandList()
        } else if (requestCode == CONFIRMATION_DIALOG_DISMISSED_CODE &&
            resultCode == ConfirmationDialog.ACTION_DISMISS_YES
        ) {
            val commandToRemove: String? = data!!.getStringExtra(
                "ConfirmationDialog.key.package"
            )
            lifecycleScope.launch(Dispatchers.Main) {
                // Files are removed on IO before the reload, so both the reload and the
                // cached-file cleanup already see the command as gone.
                withContext(Dispatchers.IO) { removeCommandFiles(commandToRemove) }
                loadCommandList()
                tryCleanupCachedUnusedExecFiles()
            }
        }
    }

    val NUMBER_OF_ADS = 5
    /**
     * Refresh interval in seconds: 300, turned into 300000 ms when posted.
     */
    private val AD_REFRESH_SECONDS = 5 * 60

    /**
     * Ads that have loaded but are not yet in listItems. insertAdsInMenuItems moves them into the
     * list and empties this list, while destroyPendingNativeAds destroys them.
     */
    private val mNativeAds = ArrayList<NativeAd>()
    private var adLoader: AdLoader? = null
    /**
     * Stops a second start while one is running. It is reset on failure and in cleanupNativeAds,
     * so initialization can be tried again.
     */
    private var nativeAdsInitializationStarted = false

    private fun initNativeAdsWhenLayoutCanFit() {
        listRv?.post {
            if (isAdded) {
                view
            }
        }
    }

    /**
     * Waits for MainActivity.mobileAdsInitialized on the view's lifecycle scope, so the wait ends
     * if the view is destroyed. After the wait it checks again that the fragment is added, has a
     * view and has room for an ad.
     */
    private fun initNativeAdsAfterMobileAdsInitialized() {
        if (nativeAdsInitializationStarted) {
            return
        }
        nativeAdsInitializationStarted = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                MainActivity.mobileAdsInitialized.await()
                if (!isAdded || view == null || !canShowNativeAdInCurrentViewport()) {
                    nativeAdsInitializationStarted = false
                    return@launch
                }
                initNativeAds()
            } catch (e: Exception) {
                nativeAdsInitializationStarted = false
                Log.e(TAG, "Could not initialize native ads", e)
            }
        }
    }


    /**
     * Builds the AdLoader for the native ad unit. Each delivered ad is destroyed if the view is
     * gone, the activity is destroyed, the loader has been cleared or there is no room. Otherwise
     * it is queued in mNativeAds and spread into the list.
     */
    private fun initNativeAds() {
        try {
            val multiNativeAdUnitId = getString(R.string.native_ad_unit_id)
            adLoader = AdLoader.Builder(
                requireContext(), multiNativeAdUnitId
            )
                .forNativeAd { nativeAd ->
                    try {
                        val view = view
                        if (view == null) {
                            nativeAd.destroy()
                            return@forNativeAd
                        }

                        val activity: FragmentActivity? = activity
                        if (activity != null && activity.isDestroyed || adLoader == null || !canShowNativeAdInCurrentViewport()) {
                            nativeAd.destroy()
                            return@forNativeAd
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        logException(e)
                    }
                    Log.d(TAG, "native ads..Add loaded success")
                    Log.d(TAG, "tst adding ad " + Thread.currentThread().id)
                    mNativeAds.add(nativeAd)
                    if (adLoader != null) insertAdsInMenuItems()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: LoadAdError) {
                        // The error is formatted only for the log; no retry is scheduled here.
                        val error = String.format(
                            "domain: %s, code: %d, message: %s",
                            errorCode.getDomain(),
                            errorCode.getCode(),
                            errorCode.getMessage()
                        )
                        Log.e(TAG, "native ads... ad failed to load, error: $error")
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()

            TryRoom.DianePie()
            Log.d(TAG, "native ads...loading")
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    private var adRefreshHandler: Handler? = null
    /**
     * Spreads the pending ads evenly through the list. With 10 commands and 2 ads, offset = 10 / 2
     * + 1 = 6: the first ad goes in at 0, the list grows to 11, and the second goes in at 6. With
     * 1 command, offset comes out as 1, so it is raised to 2.
     */
    private fun insertAdsInMenuItems() {
        if (mNativeAds.isEmpty() || listItems.isEmpty()) {
            return
        }

        if (!canShowNativeAdInCurrentViewport()) {
            destroyPendingNativeAds()
            removeShownAds()
            return
        }

        // Earlier ads are removed first, so positions are counted over commands only and each
        // batch replaces the last one.
        removeShownAds()
        var offset = listItems.size / mNativeAds.size + 1
        if (offset <= 1) {
            offset = 2
        }
        var i = 0
        for (ad in mNativeAds) {
            if (i >= listItems.size) {
                break
            }
            listItems.add(i, ad)
            // Each insertion shifts later rows, so it is reported on its own, and i counts
            // positions in the growing list.
            adapter.notifyItemInserted(i)
            i += offset
        }
        mNativeAds.clear()
    }

    /**
     * Inflates the ad row, measures it at the list's inner width with unbounded height, and
     * requires that its height plus 8 dp fit the list's inner height. At density 2.0 the margin is
     * 16 px, so a 300 px ad fits a 320 px list but not a 310 px one. Before layout the size is
     * zero, so the answer is false.
     */
    private fun canShowNativeAdInCurrentViewport(): Boolean {
        return try {
            val rv = listRv ?: return false
            val context = rv.context
            val availableWidth = rv.width - rv.paddingLeft - rv.paddingRight
            val availableHeight = rv.height - rv.paddingTop - rv.paddingBottom
            if (availableWidth <= 0 || availableHeight <= 0) {
                false
            } else {
                val adView = LayoutInflater.from(context).inflate(R.layout.command_ad_item, rv, false)
                adView.measure(
                    View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val minimumUsefulAdSpace = (8 * context.resources.displayMetrics.density).toInt()
                val fits = adView.measuredHeight + minimumUsefulAdSpace <= availableHeight
                Log.d(TAG, "Native ad fit check fits=$fits adHeight=${adView.measuredHeight} listHeight=$availableHeight listWidth=$availableWidth")
                fits
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not measure native ad fit", e)
            false
        }
    }

    private fun loadAds() {
        if (!canShowNativeAdInCurrentViewport()) {
            cleanupNativeAds()
            return
        }

        if (adLoader != null) {
            AdRequest.Builder().build()
            TryRoom.DianePie()
        }
        // Any earlier refresh is dropped first, so at most one is pending.
        adRefreshHandler?.removeCallbacksAndMessages(null)

        // After the interval, pending and shown ads are destroyed so that fresh ones can replace
        // them.
        if (adRefreshHandler != null) {
            adRefreshHandler?.postDelayed(
                {
                    Log.d(TAG, "tst looper refreshing ads")
                    destroyPendingNativeAds()
                    removeShownAds()
                    Log.d(TAG, "loading ad " + Thread.currentThread().id + " after clearing " + adapter.itemCount + " vs mNativeAds=" + mNativeAds.size)
                    TryRoom.DianePie()
                },
                AD_REFRESH_SECONDS * 1000L
            )
        }
    }

    /**
     * Walks backwards so removing an entry does not shift the indexes still to be visited. Each
     * removed ad is destroyed, and the adapter is only notified once it exists.
     */
    private fun removeShownAds() {
        for (i in listItems.indices.reversed()) {
            if (listItems[i] is NativeAd) {
                Log.d(TAG, "tst looper removing ad")
                val removedNativeAd: Any = listItems.removeAt(i)
                (removedNativeAd as NativeAd).destroy()
                if (this::adapter.isInitialized) {
                    adapter.notifyItemRemoved(i)
                }
            }
        }
    }

    private fun destroyPendingNativeAds() {
        for (nativeAd in mNativeAds) {
            nativeAd.destroy()
        }
        mNativeAds.clear()
    }

    /**
     * Hiding the menu drops the saved query, so the next pin toggle refilters with an empty query
     * and shows every command. listItems itself is not changed here.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (!menuVisible) {
            filterStr = ""
        }
    }

    /**
     * Cancels the refresh and clears adLoader first, so callbacks for ads that arrive later
     * destroy those ads instead of inserting them. Then pending and shown ads are destroyed.
     */
    private fun cleanupNativeAds() {
        adRefreshHandler?.removeCallbacksAndMessages(null)
        adLoader = null
        nativeAdsInitializationStarted = false
        destroyPendingNativeAds()
        removeShownAds()
    }

    /**
     * Splits each id on single spaces and drops trailing empty parts, so "list packages" adds
     * "list" and "packages". The list is not cleared here, so every call adds to it.
     */
    private fun initSearchSuggestions() {
        for (c in unfilteredListItems) {
            val splitted = c.id!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            suggestions.addAll(listOf(*splitted))
        }
        Log.d(TAG, "Search suggestions=" + suggestions.size)
    }

    /**
     * Asks the queue side to answer with the command.list action, which the receiver turns into
     * executing flags.
     */
    private fun requestEnqueuedList() {
        val intent = Intent()
            .setAction("eu.dranovo.hackendebug.full.action.get.command.list")
            .setPackage(requireContext().packageName)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    /**
     * Starts CommandQueueService only if it is not already running. If the start throws, the error
     * is logged and the start is tried once more after 500 ms on the main looper; a second failure
     * is only logged.
     */
    private fun tryStartService() {
        try {
            if (!Utils.isServiceRunning(requireContext(), CommandQueueService::class.java)) {
                val intent = Intent(requireContext(), CommandQueueService::class.java)
                requireContext().startService(intent)
            }
        } catch (e: Exception) {
            logException(e)
            Handler(requireContext().mainLooper).postDelayed({
                try {
                    val intent =
                        Intent(context, CommandQueueService::class.java)
                    requireContext().startService(intent)
                } catch (e: Exception) {
                    logException(e)
                }
            }, 500)
        }
    }

    /**
     * Runs the file cleanup off the main thread and logs any failure instead of crashing.
     */
    private fun tryCleanupCachedUnusedExecFiles() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                cleanupCachedUnusedExecFiles()
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    // Deletes cached executable files (with their parent dirs) not referenced by any saved command
    private fun cleanupCachedUnusedExecFiles() {
        val context = requireContext()
        val savedCommands = loadSavedCommands(context)
        val filesDir = File(requireContext().cacheDir, "command_files_dir")
        for (file in filesDir.walkTopDown()) {
            if (!file.isDirectory) {
                val filePath = file.absolutePath
                // A file is kept only when its absolute path equals some saved command's
                // executableFilePath. For any other file its whole parent folder is deleted, along
                // with every other file in it.
                val existingCmdFilePath = savedCommands.firstOrNull { c ->
                    c.executableFilePath != null && c.executableFilePath == filePath
                }
                if (existingCmdFilePath != null)
                    Log.e(TAG, "tst found cmd that matches $existingCmdFilePath")
                if (existingCmdFilePath == null) {
                    file.parentFile?.deleteRecursively()
                }
            }
        }
    }

    /**
     * These three actions match the branches in commandQueueReceiver; an action added there also
     * has to be added here.
     */
    private fun registerCommandQueueReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("eu.dranovo.hackendebug.full.action.command.list")
        intentFilter.addAction("eu.dranovo.hackendebug.full.action.command.result")
        intentFilter.addAction("eu.dranovo.hackendebug.full.action.command.state.changed")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(commandQueueReceiver, intentFilter)
    }

    /**
     * Rebuilds listItems from unfilteredListItems each time, so earlier filtering is never
     * compounded. An empty query shows every command; any other query keeps case-insensitive id
     * matches.
     */
    fun performFiltering(query: String) {
        filterStr = query
        listItems.clear()
        if (filterStr == null || filterStr == "") {
            listItems.addAll(unfilteredListItems)
            adapter.notifyDataSetChanged()
        } else {
            val filteredList: MutableList<Command> = unfilteredListItems.toMutableList()
            applyFilter(filteredList, filterStr)
            listItems.addAll(filteredList)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * If the holder has a device, it is written onto the passed Command before sending, so the
     * caller's object is changed too. The intent names CommandQueueService but is delivered as a
     * local broadcast limited to this package.
     */
    private fun sendRequest(action: String, cmd: Command) {
        val intent = Intent(context, CommandQueueService::class.java)
        intent.action = action
        if (adbDeviceHolder != null && adbDeviceHolder!!.device != null) {
            cmd.device = adbDeviceHolder!!.device
        }
        intent.putExtra("key.command", cmd)
        intent.setPackage(requireContext().packageName)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    /**
     * Only built-in command names go to analytics; custom commands are logged with a null bundle,
     * so their text is never sent. Names have every character other than letters, digits and
     * spaces replaced by an underscore and are cut to 20 characters, so "Reboot (recovery)!"
     * becomes "Reboot _recovery__".
     */
    private fun reportCommandUsage(cmd: Command) {
        try {
            var isBuiltin = false
            for (builtin in BuiltinCommandsHolder.getBuiltins()) {
                val name = builtin.getName(requireContext())
                if (name == cmd.id) {
                    isBuiltin = true
                }
            }
            var bundle: Bundle? = null
            if (isBuiltin) {
                var cmdName = cmd.id!!
                    .replace("[^A-Za-z0-9 ]".toRegex(), "_")
                if (cmdName.length > 20) {
                    cmdName = cmdName.substring(0, 20)
                }
                bundle = Bundle()
                bundle.putString("exec_command", cmdName)
            }
            Analytics.logAnalyticsEvent(context, "exec_command", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CommandsFragment"

        val COMMAND_PREFS = "command_prefs"
        /**
         * Preferences file holding the "pinnedIDs" string set read and written by this fragment.
         */
        val PINNED_COMMAND_PREFS = "pinned_commands_prefs"
        val KEY_COMMAND_SET = "key_command_set"

        /**
         * Request codes that onActivityResult uses to tell the dialog results apart.
         */
        private const val CUSTOM_COMMAND_DIALOG_CODE = 5678
        private const val CONFIRMATION_DIALOG_DISMISSED_CODE = 6668
        private const val SEARCH_DIALOG_DISMISSED_CODE = 6669

        private const val MAX_ALLOWED_CUSTOM_COMMANDS = 1

        /**
         * Cursor column name shared by the suggestion adapter mapping and the Utils suggestion
         * helpers, so all of them must use the same value.
         */
        private const val COL_LABEL = "id"

        /**
         * Filters the list in place and keeps the original order. A null or empty query leaves the
         * list unchanged. Lowercasing with Locale.ROOT keeps matches the same whatever the device
         * locale, so a query "PKG" matches an id "list pkgs".
         */
        fun applyFilter(list: MutableList<Command>, filterStr: String?) {
            if (filterStr == null || filterStr == "" || filterStr.length == 0) {
                return
            }
            val tempList = ArrayList<Command>(list.size)
            for (item in list) {
                if (item.id!!.lowercase(Locale.ROOT)
                        .contains(filterStr.lowercase(Locale.ROOT))
                ) {
                    tempList.add(item)
                }
            }
            list.clear()
            list.addAll(tempList)
        }
    }
}
