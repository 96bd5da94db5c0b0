/*
 * Lists the packages on the currently selected ADB device and runs package operations such as
 * install, uninstall, launch, pull, enable, disable, force stop and clear data. Listings come from
 * the activity-scoped PackageInfoModel (a quick minimal listing, then a full one) or from a
 * plain-text listing broadcast; both replace unfilteredListItems, and applyFilter copies the
 * matching entries into listItems, which backs the adapter. User actions become Intents for
 * PackageIntentService or FileCacheService carrying the current device under "key.android.device".
 * Results come back as broadcasts, and packageServiceReceiver hides the progress dialog, shows a
 * snackbar and reloads. The receivers are registered in start() from onResume and unregistered in
 * stop() from onPause, so the two calls must stay paired.
 */
package eu.dranovo.hackendebug.packages

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.launch
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.DownloadDialog
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.GenericConfirmationDialog
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.SearchDialog
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.Utils.isServiceRunning
import eu.dranovo.hackendebug.utils.Utils.killServiceIfRunning
import eu.dranovo.hackendebug.utils.Utils.needsStoragePermission
import eu.dranovo.hackendebug.utils.Utils.showLongToast
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.registerMultipleFileSearchResult
import eu.dranovo.hackendebug.utils.registerPermissionLauncher
import eu.dranovo.hackendebug.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Also serves as the callback target for the progress dialog's cancel button, the install source
 * chooser and the filter dialog, which call onCancel, the onSelect* methods and onFilter.
 */
class PackageFragment : Fragment(), ProgressDialog.CancelListener,
    InstallSelectDialog.InstallSelectListener,
    PackageFilterDialog.PackageFilterListener {

    /**
     * Shared with the host activity. Supplies the deviceConnected LiveData, the minimal and full
     * package listings and the icon loader used by the adapter.
     */
    private val packageInfoModel: PackageInfoModel by activityViewModels()

    /**
     * Set from the host activity in onAttach. Every request reads the target device from it at
     * call time, so a command goes to whichever device is selected when it is sent.
     */
    @Volatile
    var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * Full listing before filtering. Loads replace the whole list rather than editing it. It is
     * written to and restored from the saved instance state.
     */
    var unfilteredListItems: MutableList<TargetPackageInfo> = mutableListOf()
    /** Set once a full listing is shown; a minimal listing that ends after it is dropped. */
    private var fullListShown = false
    private var layoutManager: FixLinearLayoutManager? = null
    private var adapter: PackageAdapter? = null
    private var packageList: RecyclerView? = null
    private var startedRequest: Long = 0;
    private var filterMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * The adapter keeps a reference to this exact ArrayList. applyFilter therefore clears and
     * refills it in place; assigning a new list here would leave the adapter showing stale rows.
     */
    val listItems : ArrayList<TargetPackageInfo> = ArrayList()
    /**
     * Filter selections survive recreation through onSaveInstanceState. filterStr is not saved,
     * and setMenuVisibility clears it whenever the menu is hidden.
     */
    var showEnabledDisabled = PackageIntentService.PackageFilter.All
    var showSystemApps = true
    var filterStr = ""
    var swipeRefreshLayout : SwipeRefreshLayout? = null
    /**
     * Lock taken by onAttach, onSelectFromApps, requestLaunch and requestPull around their use of
     * adbDeviceHolder.
     */
    private val mutex = Object()


    /**
     * Split APKs are not installed from their URIs directly. The picked files go to requestSync,
     * which copies them into the cache directory first. The install starts later, when
     * FileCacheService broadcasts that copying finished.
     */
    private val onSelectSplitApkFilesLauncher =
        registerMultipleFileSearchResult(this, "*/*", { uriList: ArrayList<Uri> ->
            if (uriList.isNotEmpty()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    // split apks are copied to the cache first and installed once copying has finished
                    withContext(Dispatchers.Main) {
                        requestSync(uriList, true)
                    }
                }
            } else {
                Log.e(TAG, "No files selected for split apk installation!")
            }
        })

    /**
     * Single APKs go straight to PackageIntentService as URIs, with no cache copy. The progress
     * dialog uses CODE_INSTALL_CANCEL, so cancelling it reaches onCancel.
     */
    private val onSelectApkFilesLauncher =
        registerMultipleFileSearchResult(this, "*/*", { uriList: ArrayList<Uri> ->
            if (uriList.isNotEmpty()) {
                requestApkInstall(uriList, false)
                ProgressDialog.show(this, getString(R.string.installing_ellipsis), CODE_INSTALL_CANCEL)
            } else {
                Log.e(TAG, "No files selected for split apk installation!")
            }
        })

    /**
     * The first callback opens the split APK picker. The second shows the rationale dialog, which
     * asks again. The third shows a toast and opens the picker anyway.
     */
    private val readSplitApkFilesPermissionLauncher = registerPermissionLauncher(this, {
        onSelectSplitApkFilesLauncher.launch()
    }, {
        showPermissionRationale()
    }, {
        showLongToast(requireContext(), getString(R.string.why_fastboot_needs_storage_permission))
        onSelectSplitApkFilesLauncher.launch()
    })

    /**
     * Pressing OK repeats the read-storage request through the same launcher, so the user can
     * grant the permission again or end up in the launcher's other callbacks.
     */
    private fun showPermissionRationale() {
        AlertDialog.Builder(requireContext())
                .setTitle("Why additional permissions?")
                .setMessage(R.string.why_fastboot_needs_storage_permission)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    readSplitApkFilesPermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                }
                .create().show()
    }

    /**
     * Built on first use, with the client token obtained from AdbServerService. The fragment must
     * be attached by then, because requireContext throws otherwise.
     */
    private val adbClient: AdbClient by lazy {
        AdbClient(AdbServerService.getClientToken(requireContext()))
    }

    /**
     * The cancel code is ignored. Any cancelled progress dialog kills PackageIntentService and
     * reloads the listing, because the cancelled operation may already have changed packages.
     */
    override fun onCancel(cancelCode: Int) {
        Log.d(TAG, "onCancel package intent service")
        Utils.killServiceIfRunning(this.context, PackageIntentService::class.java)
        tryRefreshPackages()
    }

    /**
     * start() registers the receivers before the dialog check. If neither background service is
     * still running, a progress dialog left over from before the pause is hidden, because its
     * completion broadcast may have been missed while no receiver was registered.
     */
    override fun onResume() {
        super.onResume()
        start()
        if(!isServiceRunning(requireContext(), PackageIntentService::class.java)
                && !isServiceRunning(requireContext(), FileCacheService::class.java)
        ) {
            ProgressDialog.hide(this)
        }
    }

    override fun onPause() {
        super.onPause()
        stop()
    }

    /**
     * The device holder is taken only when the host activity implements AdbDeviceHolder. Otherwise
     * it stays null, and requests are sent without a device extra.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHodler")
            synchronized(mutex) {
                this.adbDeviceHolder = context
            }
        }
    }

    /**
     * Results are routed by request code: dialog dismissals, the confirmed uninstall, and
     * cancellation of an install.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "xy tst Received: ${data?.action}")

        // The package info dialog reports its dismissal here, and there is nothing further to do.
        if(requestCode == SEARCH_DIALOG_DISMISSED_CODE) {
            Log.d(TAG, "Received result from search dialog $resultCode")
            return
        }

        // A pull starts only when the dialog reports ACTION_DISMISS_DOWNLOAD and supplies both the
        // device file and the target directory. The progress dialog then reuses this request code
        // as its cancel code.
        if(requestCode == DOWNLOAD_DIALOG_DISMISSED_CODE) {
            if(resultCode == DownloadDialog.ACTION_DISMISS_DOWNLOAD) {
                val deviceFilePath = data?.getStringExtra(DownloadDialog.KEY_EXTRA)
                val targetDir = data?.getStringExtra(DownloadDialog.KEY_PATH)
                Log.d(TAG, "tst pulling $deviceFilePath into $targetDir")
                if(deviceFilePath != null && targetDir != null) {
                    requestPull(deviceFilePath, targetDir)
                    ProgressDialog.show(this, getString(R.string.pulling_from_device), requestCode)
                }
            }
        } else if(requestCode == CODE_UNINSTALL_CONFIRMED) {
            // Reads the package name from the Bundle that showUninstallConfirmationDialog passed
            // to the confirmation dialog under KEY_PKG. The !! throws if that data is missing.
            val packageName = data?.getBundleExtra("key.extra")?.getString(PackageIntentService.KEY_PKG)!!
            requestUninstall(packageName)
        } else if(requestCode == CODE_INSTALL_CANCEL) {
            Log.d(TAG, "Cancelled package installation")
            killServiceIfRunning(requireContext(), PackageIntentService::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.package_fragment, container, false)

        setHasOptionsMenu(true)

        // Restoring the filters before initView lets initView's first applyFilter already use
        // them.
        if(savedInstanceState != null) {
            showSystemApps = savedInstanceState.getBoolean("showSystemApps", true)
            showEnabledDisabled = PackageIntentService.PackageFilter.fromInt(savedInstanceState.getInt("showEnabledDisabled", 0))

            try {
                // Restores the list only when it is empty, so a list the fragment instance still
                // holds is not duplicated.
                if(unfilteredListItems.isEmpty()) {
                    val packageInfo = savedInstanceState.getParcelableArrayList<TargetPackageInfo>(
                        "unfilteredListItems"
                    )
                    if (packageInfo != null) {
                        unfilteredListItems.addAll(packageInfo)
                        Log.d(
                            TAG,
                            "restored packages from saved instance: ${unfilteredListItems.size}"
                        )
                    }
                }
            } catch(e:Exception) {
                e.printStackTrace()
            }
        }

        initView(view)

        // Loads when the emitted device matches the holder's device, or when the holder has no
        // usable device: none at all, the placeholder name, or a state other than "device". A
        // different device is ignored only while the holder already has a real device in state
        // "device".
        packageInfoModel.deviceConnected.observe(viewLifecycleOwner) { device ->
            Log.d(TAG, "authorized device connected: $device vs ${adbDeviceHolder?.device}")
            if(adbDeviceHolder?.device == device
                || (adbDeviceHolder?.device == null || adbDeviceHolder?.device?.device == "  No device connected!" || adbDeviceHolder?.device?.stateStr != "device")
            ) {
                Log.d(TAG, ".....authorized device connected can load packages (${adbDeviceHolder?.device})")
                loadPackages(device)
            }
        }

        return view
    }

    /**
     * Saves the full unfiltered list, not listItems, so the restore can filter it again with the
     * restored settings.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("showEnabledDisabled", showEnabledDisabled.ordinal)
        outState.putBoolean("showSystemApps", showSystemApps)
        //store loaded packages data if any
        try {
            Log.d(TAG, "saving packages to bundle: ${unfilteredListItems.size}")
            outState.putParcelableArrayList("unfilteredListItems", ArrayList(unfilteredListItems))
        } catch(exc:Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Wires pull-to-refresh, the RecyclerView and the adapter callbacks. If a restored list
     * exists, it is filtered right away so rows appear before any reload.
     */
    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh)
        // A manual refresh clears the list and forces the minimal listing as well as the full one.
        // The spinner is turned off after 2000 ms whether or not loading has finished.
        swipeRefreshLayout!!.setOnRefreshListener {
            Log.d(TAG, "Swiperefresh called")
            unfilteredListItems.clear()
            loadPackages(adbDeviceHolder?.device, true)
            try {
                Handler(requireContext().mainLooper).postDelayed(
                    {
                        swipeRefreshLayout?.isRefreshing = false
                    },
                    2000
                )
            } catch (e: Exception) {

            }
        }

        packageList = v.findViewById(R.id.rv_package_list)!!
        packageList!!.setHasFixedSize(true)
        layoutManager = FixLinearLayoutManager(context)
        packageList!!.layoutManager = layoutManager

        // create an Object for Adapter
        adapter = PackageAdapter(listItems,
            PackageAdapter.OnActionListener { pkg ->
                lifecycleScope.launch(Dispatchers.IO) {
                    requestLaunch(pkg)
                }
            },
            PackageAdapter.OnActionListener { packageName ->
                lifecycleScope.launch(Dispatchers.IO) {
                    val info = getPackageInfo(packageName)
                    withContext(Dispatchers.Main) {
                        showPackageInfo(packageName, info)
                    }
                }
            },
            PackageAdapter.OnActionListener { packageName ->
                val tpi = unfilteredListItems.firstOrNull { it.packageName == packageName }
                if (tpi != null) {
                    showUninstallConfirmationDialog(tpi)
                }
            },
            { pkg : String ->
                if(!Utils.needsStoragePermission(this@PackageFragment.context)) {
                    showDownloadDialog(pkg)
                } else {
                    requestPullStoragePermission()
                }
            }, {
                requestEnablePackage(it, true)
            }, {
                requestEnablePackage(it, false)
            },
            { packageName ->
                lifecycleScope.launch(Dispatchers.IO) {
                    ForceStopPackage(this@PackageFragment, packageName).perform()
                }
            },
            { packageName ->
                lifecycleScope.launch(Dispatchers.IO) {
                    ClearPackageData(this@PackageFragment, packageName).perform()
                }
            },
            lifecycleScope,
            { pkgName -> adbDeviceHolder?.device?.let { packageInfoModel.getIcon(it, pkgName) } }
        )

        // Set PackageAdapter as the adapter for RecyclerView.
        packageList!!.adapter = adapter

        val pullDownToRefreshMsg = v.findViewById<View>(R.id.pullDownToRefresh)
        // Only onChanged is overridden. This is enough because applyFilter ends with
        // notifyDataSetChanged, so the "pull down to refresh" hint shows exactly when the filtered
        // list is empty.
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                Log.d(TAG, "tstxyadapter: ${adapter?.itemCount}")
                val emptyVisibility = if (adapter?.itemCount == 0) View.VISIBLE else View.GONE
                pullDownToRefreshMsg.visibility = emptyVisibility
            }
        })
        val itemDecoration: RecyclerView.ItemDecoration = SpacingItemDecoration(400)
        packageList?.addItemDecoration(itemDecoration)

        //try to restore packages from saved instance
        if(unfilteredListItems.isNotEmpty()) {
            try {
                applyFilter(filterStr, showSystemApps, showEnabledDisabled)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs up to two loads in parallel. The minimal listing runs only when nothing is loaded yet
     * or when forced. The full listing always runs. A null device makes both coroutines return
     * without changing anything.
     */
    private fun loadPackages(device: AndroidDevice?, forceReloadPackagesMinimal: Boolean = false) {
        if(unfilteredListItems.isEmpty()
            || forceReloadPackagesMinimal) {
            // Reset here so the minimal result started below may show, unless a full listing lands
            // first.
            fullListShown = false
            lifecycleScope.launch(Dispatchers.IO) {
                val startTime = System.currentTimeMillis()
                val packages = packageInfoModel.getPackagesMinimal(device ?: return@launch)
                withContext(Dispatchers.Main) {
                    // If the full listing finished first, the slower-to-arrive minimal result is
                    // dropped so it cannot replace richer data.
                    if (fullListShown) return@withContext
                    unfilteredListItems = packages.toMutableList()
                    applyFilter(filterStr, showSystemApps, showEnabledDisabled)
                }
                Log.d(TAG, "Minimal package info loading duration=${System.currentTimeMillis()-startTime}")
            }
        }

        lifecycleScope.launch(Dispatchers.IO) {
            Log.d(TAG, "New device connected...Should refresh packages?=${adbDeviceHolder?.device} vs $device")
            val startTime = System.currentTimeMillis()
            val packages = packageInfoModel.getPackages(device ?: return@launch)
            // sortedBy is stable, so the second sort orders by label and keeps package-name order
            // among equal labels. Example: (com.b,"Maps"), (com.a,"Maps"), (com.c,"Camera") become
            // Camera/com.c, Maps/com.a, Maps/com.b.
            val sortedPackages =  packages
                .sortedBy { it.packageName }
                .sortedBy { it.label}

            Log.d(TAG, "Received ${sortedPackages.size} packages after request - duration=${(System.currentTimeMillis()-startTime)}")
            // An empty full listing keeps whatever is shown, for example the minimal list.
            if(sortedPackages.isEmpty()) {
                return@launch
            }

            withContext(Dispatchers.Main) {
                // Set on Main before replacing the list, so a minimal result arriving afterwards
                // sees it and is discarded.
                fullListShown = true
                unfilteredListItems = sortedPackages.toMutableList()
                applyFilter(filterStr, showSystemApps, showEnabledDisabled)
            }
        }
    }

    /**
     * Handles the text listing broadcast. It is applied only when nothing is loaded yet, and
     * results of 8 characters or fewer are ignored.
     */
    private fun processResultStr(result: String) {
        Log.d(TAG, "(legacy) received packages duration=${(System.currentTimeMillis() - startedRequest)} (${(System.currentTimeMillis() - startedRequest)/1000} sec)")
        if (unfilteredListItems.isEmpty() && result.length > 8) {
            // Example: "package:com.a\npackage:com.b\n" becomes "com.a\ncom.b\n", splits on runs
            // of newlines into ["com.a","com.b",""], and the trailing empty entry is dropped.
            val pack : Array<String> =
                result.replace("package:", "").split("\n+".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            for (i in pack.indices) {
                // Trimming everything up to ' ' also removes control characters, such as the '\r'
                // left by CRLF line endings.
                pack[i] = pack[i].trim { it <= ' ' }
            }
            val targetPackages = pack.toList().map { TargetPackageInfo(it, "", true, false) }.toMutableList()
            unfilteredListItems = targetPackages
            Log.d(TAG, "legacy package for ${unfilteredListItems.size} packages")
            applyFilter(filterStr, showSystemApps, showEnabledDisabled)
        }
    }

    /**
     * The three filters apply in sequence: a text match on package name or label, ignoring case;
     * the system-app switch; and the enabled state. Example: query "CAM" matches
     * "com.android.camera", but with includeSystemApps false a system app with that name is still
     * dropped.
     */
    fun applyFilter(query: String?, includeSystemApps: Boolean, enabledDisabled: PackageIntentService.PackageFilter) {
        listItems.clear()
        listItems.addAll(
            unfilteredListItems.filter {
                (query == null || query.isBlank()
                        || it.packageName.lowercase().contains(query.lowercase())  // both uppercase and lowercase search criteria are supported for searching
                        || it.label.lowercase().contains(query.lowercase()))
            }
                .filter { includeSystemApps || !it.isSystemApp }
                .filter {
                    // All keeps every package, Disabled keeps only packages with isEnabled false,
                    // and Enabled keeps only those with isEnabled true.
                    if(enabledDisabled == PackageIntentService.PackageFilter.All)
                        true
                    else if(enabledDisabled == PackageIntentService.PackageFilter.Disabled && !it.isEnabled)
                        true
                    else if(enabledDisabled == PackageIntentService.PackageFilter.Enabled && it.isEnabled)
                        true
                    else
                        false
                }.toMutableList()
        )
        adapter?.notifyDataSetChanged()
    }

    /**
     * Hiding the menu drops the search text, so the next applyFilter call shows everything that
     * passes the other filters.
     */
    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        if(!visible) {
            filterStr = ""
        }
    }

    /**
     * Inflates the menu, sets the filter icon for the current settings, and hooks the SearchView
     * so typing filters the list live.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.package_menu, menu)

        filterMenuItem = menu.findItem(R.id.action_filter)
        updateFilterToolbarIcon(filterMenuItem)

        Utils.fixSearchViewColor(requireContext(), menu)
        val searchItem = menu.findItem(R.id.action_search)

        val siActionView = searchItem?.actionView
        // If the menu item has no SearchView from XML, one is created in code. If that fails, the
        // search listener is never installed.
        if(siActionView is SearchView) {
            this.searchView = siActionView
        } else {
            //Fallback, this is unexpected, but in case this is null, programatically create it then
            Log.e(TAG, "onCreateOptionsMenu: actionView from XML was null or not a SearchView. Manually creating SearchView as a fallback.")
            try {
                searchView = SearchView(requireContext())
                searchItem?.actionView = searchView
            } catch (e: Exception) {
                Log.e(TAG, "Failed to manually create SearchView", e)
                return
            }
        }
        // Each change and each submit stores the text in filterStr before filtering, so later
        // reloads keep the same query. A submit also clears focus.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true // Event has been handled
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView?.clearFocus()
                return true // Event has been handled
            }

            private fun performFiltering(query: String) {
                filterStr = query
                applyFilter(filterStr, showSystemApps, showEnabledDisabled)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
         when(item.itemId) {
             R.id.action_add -> showInstallSelectDialog()
             R.id.action_share -> {
                 // Shares only the filtered rows. Each row is "package - label", or just the
                 // package name when the label is blank, e.g. "com.a - Alpha".
                 val pkgInfoRaw = listItems.map { "${it.packageName}${if (it.label.isNotBlank()) " - ${it.label}" else ""}" }
                 Utils.buildMsg(pkgInfoRaw, getString(R.string.share_msg_footer))?.let {
                     Utils.share(requireContext(), getString(R.string.share_msg_subject_package_list), it.toString())
                     Analytics.logAnalyticsEvent(this.context, "share_package_list")
                 } ?: run {
                     Utils.showShortToast(this.context, getString(R.string.share_no_data))
                 }
             }
             R.id.action_filter -> {
                 // The dialog reports back through onFilter. The icon update here still uses the
                 // old settings, and onFilter sets it again.
                 PackageFilterDialog.show(this@PackageFragment, showEnabledDisabled, showSystemApps)
                 updateFilterToolbarIcon(item)
             }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The plain filter icon shows only when system apps are included and the enabled filter is
     * All. Any other combination shows the alternate icon.
     */
    private fun updateFilterToolbarIcon(item: MenuItem?) {
        if(showSystemApps
            && showEnabledDisabled == PackageIntentService.PackageFilter.All)
            item?.setIcon(R.drawable.baseline_filter_list_light_blue_24)
        else
            item?.setIcon(R.drawable.baseline_filter_alt_24_red)
    }

    /**
     * Stores the choices so reloads and saved state use them, then refilters with the current
     * search text.
     */
    override fun onFilter(
        includeSystemApps: Boolean,
        enabledDisabled: PackageIntentService.PackageFilter
    ) {
        this.showSystemApps = includeSystemApps
        this.showEnabledDisabled = enabledDisabled
        applyFilter(filterStr, includeSystemApps, enabledDisabled)
        Log.d(TAG, "onFilter: $includeSystemApps enabledDisabled=$enabledDisabled")
        updateFilterToolbarIcon(filterMenuItem)
    }

    /**
     * The outcome comes back as ACTION_UNINSTALLED to packageServiceReceiver, which hides the
     * progress dialog and reloads.
     */
    private fun requestUninstall(packageName: String) {
        Analytics.logAnalyticsEvent(context, "package_uninstalled")
        Log.d(TAG, "Removing package $packageName")

        val intent = Intent(context, PackageIntentService::class.java)
            .setAction(PackageIntentService.ACTION_UNINSTALL)
            .putExtra(PackageIntentService.KEY_PKG, packageName)
        try {
            intent.putExtra("key.android.device", adbDeviceHolder?.device)
        } catch(e:Exception) {
            e.printStackTrace()
        }
        // Stops any running PackageIntentService, then starts it with this uninstall intent.
        if(isServiceRunning(requireContext(), PackageIntentService::class.java)) {
            requireContext().stopService(Intent(requireContext(), PackageIntentService::class.java))
        }
        requireContext().startService(intent)
        ProgressDialog.show(this, getString(R.string.uninstalling_ellipsis), CODE_UNINSTALL_CANCEL)
    }

    /**
     * Splits the dumpsys text into lines for the searchable dialog. The dialog is shown only if it
     * is not already added or visible, and its dismissal returns with
     * SEARCH_DIALOG_DISMISSED_CODE.
     */
    suspend fun showPackageInfo(pkgName: String, info: String) {
        val listItems = info.split("\n".toRegex()).dropLastWhile { it.isEmpty() }

        Log.d(TAG, "Showing dialog for $pkgName - $info")

        val dialog = SearchDialog.create(pkgName, ArrayList<String>(listItems))
        if (!dialog!!.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(this, SEARCH_DIALOG_DISMISSED_CODE)
            dialog.show(fragmentManager)
            Analytics.logAnalyticsEvent(context, "show_package_details")
        }
    }

    /**
     * Asks for read-storage permission first when needed. Otherwise it opens the multi-file picker
     * for split APKs.
     */
    override fun onSelectSplitApk() {
        Log.d(TAG, "onSelectApk")
        if(needsStoragePermission(this.context)) {
            readSplitApkFilesPermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        } else {
            onSelectSplitApkFilesLauncher.launch()
        }
    }

    /**
     * Opens ApkListActivity and passes the current device when there is one.
     */
    override fun onSelectFromApps() {
        val intent = Intent(context, ApkListActivity::class.java)
        synchronized(mutex) {
            adbDeviceHolder?.device?.let {
                intent.putExtra("key.android.device", adbDeviceHolder?.device)
            }
        }
        startActivity(intent)
    }

    /**
     * Unlike the split path, this uses the legacy requestPermissions call. The result arrives in
     * onRequestPermissionsResult.
     */
    override fun onSelectApk() {
        Log.d(TAG, "onSelectApk")
        if(needsStoragePermission(this.context)) {
            requestInstallApkStoragePermission()
        } else {
            onSelectApkFilesLauncher.launch()
        }
    }

    private fun requestInstallApkStoragePermission() {
        requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), INSTALL_APK_PERMISSION_REQ_CODE)
    }

    /**
     * For the install code, the picker opens even when the permission is denied, after a toast.
     * For the pull code, only the denial toast appears.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == INSTALL_APK_PERMISSION_REQ_CODE || requestCode == PULL_PERMISSION_REQ_CODE) {
            val grantResult = grantResults.firstOrNull()
            if (grantResult == null || grantResult != PackageManager.PERMISSION_GRANTED) {
                showLongToast(context, getString(R.string.no_sdcard_permission))
            }

            if (requestCode == INSTALL_APK_PERMISSION_REQ_CODE) {
                onSelectApkFilesLauncher.launch()
            }
        }
    }

    /**
     * Builds the message as "Remove <package>?", with the package name black and italic, followed
     * by a red warning only for system apps.
     */
    private fun showUninstallConfirmationDialog(tpi: TargetPackageInfo) {
        val pkg = SpannableString(tpi.packageName)
        pkg.setSpan(ForegroundColorSpan(Color.BLACK), 0, tpi.packageName.length, 0)
        pkg.setSpan(StyleSpan(Typeface.ITALIC), 0, tpi.packageName.length, 0)

        val sysPkgHint : SpannableString = if (tpi.isSystemApp) {
            val hintText = getString(R.string.package_uninstall_system_package)
            val ss = SpannableString(hintText)
            ss.setSpan(ForegroundColorSpan(Color.RED), 0, hintText.length, 0)
            ss
        } else {
            SpannableString("")
        }
        val msg = SpannableStringBuilder()
            .append(SpannableString("Remove "))
            .append(pkg)
            .append("?")
            .append(sysPkgHint)

        Log.d(TAG, "Need confirmation to uninstall pkg=${tpi.packageName}| msg=$sysPkgHint")

        val title = getString(R.string.uninstall_confirmation_title)
        // This Bundle comes back in onActivityResult under "key.extra" with
        // CODE_UNINSTALL_CONFIRMED, and the uninstall starts from there.
        val data = Bundle()
        data.putString(PackageIntentService.KEY_PKG, tpi.packageName)
        val dlg = GenericConfirmationDialog.create(title, msg, data, getString(R.string.uninstall_yes), getString(R.string.but_cancel))
        dlg.show(this, CODE_UNINSTALL_CONFIRMED)
    }

    /**
     * Installs from file paths, here the cached copies, whereas requestApkInstall sends URIs. The
     * result returns with COMMAND_ID_INSTALL.
     */
    fun requestInstall(apkPaths: ArrayList<String>) {
        val intent = Intent(requireContext(), PackageIntentService::class.java)
        intent.action = PackageIntentService.ACTION_INSTALL
        adbDeviceHolder?.device?.let {
            intent.putExtra("key.android.device", adbDeviceHolder?.device)
        }
        intent.putExtra("key.android.device", adbDeviceHolder?.device)
        intent.putExtra(PackageIntentService.KEY_APK_URI_LIST, apkPaths)
        showLongToast(this.context, "Installing ${apkPaths.size} APK ${if(apkPaths.size == 1) "file" else "files"}...")
        intent.putExtra(PackageIntentService.COMMAND_ID_KEY, COMMAND_ID_INSTALL)
        requireContext().startService(intent)
    }

    /**
     * forceCopyToCache is passed to the service unchanged. The toast is posted to the main looper
     * so the method can also be called from a background thread.
     */
    fun requestApkInstall(apkUris: ArrayList<Uri>, forceCopyToCache: Boolean = false) {
        val intent = Intent(requireContext(), PackageIntentService::class.java)
        intent.action = PackageIntentService.ACTION_INSTALL
        adbDeviceHolder?.device?.let {
            intent.putExtra("key.android.device", adbDeviceHolder?.device)
        }
        intent.putExtra(PackageIntentService.KEY_APK_URI_LIST, apkUris)
        intent.putExtra(PackageIntentService.KEY_FORCE_COPY_TO_CACHE, forceCopyToCache)
        Handler(Looper.getMainLooper()).post {
            try {
                showLongToast(
                    this.context,
                    "Installing ${apkUris.size} APK ${if (apkUris.size == 1) "file" else "files"}..."
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        intent.putExtra(PackageIntentService.COMMAND_ID_KEY, COMMAND_ID_INSTALL)

        // startService can throw when the app is not in the foreground. In that case the user sees
        // a toast and nothing is installed.
        try {
            requireContext().startService(intent)
        } catch (ex: Exception) {
            this.context?.let {
                showLongToast(it, getString(R.string.err_not_in_foreground))
            }
            ex.printStackTrace()
        }
    }

    /**
     * Sends a raw command instead of an install action. Example:
     * ["install-multiple","-r","-t","-i","com.x","/cache/a.apk","/cache/b.apk"], where the -i pair
     * appears only when an installer name is set.
     */
    fun requestSplitInstall(toBeInstalledApks: List<String>) {
        val intent = Intent(context, PackageIntentService::class.java)
            .setAction(PackageIntentService.ACTION_COMMAND_START)
        adbDeviceHolder?.device?.let {
            intent.putExtra("key.android.device", adbDeviceHolder?.device)
        }
        val data = Bundle()
        val context = requireContext()
        val prefs = PreferenceProvider.getDefaultSharedPreferences(context)
        val specifyInstaller = prefs.getBoolean(getString(R.string.key_specify_installer_package), false)
        // The installer name is used only when the preference switch is on. It is trimmed, and a
        // blank value leaves out the -i pair.
        val installerPkgVal = if(specifyInstaller) {
            prefs.getString(getString(R.string.pref_key_installer_name), "")!!.let {
                if(it.isNotBlank()) it.trim() else it
            }
        } else {
            ""
        }

        if(installerPkgVal.isBlank()) {
            data.putStringArray(
                PackageIntentService.COMMAND_KEY, listOf<String>(
                    "install-multiple",
                    "-r",
                    "-t",
                ).plus(toBeInstalledApks).toTypedArray()
            )
        } else {
            data.putStringArray(
                PackageIntentService.COMMAND_KEY, listOf<String>(
                    "install-multiple",
                    "-r",
                    "-t",
                    "-i",
                    installerPkgVal
                ).plus(toBeInstalledApks).toTypedArray()
            )
        }
        intent.putExtras(data)
        showLongToast(context, "Installing split apk ${toBeInstalledApks}...")
        Log.d(TAG, "Installing split apks $toBeInstalledApks...")
        intent.putExtra(PackageIntentService.COMMAND_ID_KEY, COMMAND_ID_INSTALL_SPLIT_APK)
        requireContext().startService(intent)

        ProgressDialog.show(this, getString(R.string.installing_ellipsis), CODE_INSTALL_CANCEL)
    }

    /**
     * Copies picked files into getDestDir. The request code tells packageServiceReceiver, once
     * copying finishes, whether to continue with requestInstall or requestSplitInstall. Failures
     * are logged and no dialog is shown.
     */
    fun requestSync(uris: ArrayList<Uri>, splitApks: Boolean = false) {
        try {
            val intent = Intent(context, FileCacheService::class.java)
            intent.action = FileCacheService.ACTION_COPY_TO_CACHE
            intent.putParcelableArrayListExtra(FileCacheService.KEY_SRC_FILES_URI, uris)
            intent.putExtra(FileCacheService.KEY_DEST_DIR, getDestDir(requireContext()))
            if (!splitApks) {
                intent.putExtra(FileCacheService.KEY_REQUEST_CODE, CODE_COPIED_APK_TO_CACHE)
            } else {
                intent.putExtra(FileCacheService.KEY_REQUEST_CODE, CODE_COPIED_SPLIT_APKS_TO_CACHE)
            }
            // Existing contents of the cache directory are deleted first, so leftover files from
            // an earlier install are not passed along with the new ones.
            intent.putExtra(FileCacheService.KEY_DELETE_DEST_DIR_CONTENT, true)
            Log.d(TAG, "need to copy apk to cache first")
            requireContext().startService(intent)
            ProgressDialog.show(this, getString(R.string.syncing_ellipsis), CODE_INSTALL_CANCEL)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    /**
     * Like uninstall, it stops a running PackageIntentService before starting it with the launch
     * intent.
     */
    fun requestLaunch(pkg: String) {
        Analytics.logAnalyticsEvent(context, "package_launched")
        Log.d(TAG, "Removing package $pkg")

        val intent = Intent(context, PackageIntentService::class.java)
            .setAction(PackageIntentService.ACTION_LAUNCH_PACKAGE)
            .putExtra(PackageIntentService.KEY_PKG, pkg)
        synchronized(mutex) {
            adbDeviceHolder?.device?.let {
                intent.putExtra("key.android.device", adbDeviceHolder?.device)
            }
        }
        if(isServiceRunning(requireContext(), PackageIntentService::class.java)) {
            requireContext().stopService(Intent(context, PackageIntentService::class.java))
        }
        requireContext().startService(intent)
    }

    /**
     * Reacts to the local device-selected broadcast. tryRefreshPackages schedules the spinner to
     * stop after 2000 ms, and the spinner is then turned on, so it shows for about two seconds.
     */
    private val deviceSelectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d(TAG, "device selected receiver")
            tryRefreshPackages()
            swipeRefreshLayout?.isRefreshing = true
        }
    }

    /**
     * Handles the plain-text listing. The spinner is stopped even when the extra is missing.
     */
    private val packageListingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if(intent?.action == PackageListingService.ACTION_LISTED_PACKAGES) {
                val result : String? = intent.getStringExtra(PackageListingService.KEY_RESULT)
                if(result != null) {
                    processResultStr(result)
                }
            }
            swipeRefreshLayout!!.isRefreshing = false
        }
    }

    /**
     * Deletes the whole cache directory on Dispatchers.IO after an install result. Errors are only
     * printed.
     */
    private fun tryCleanUpCachedFiles() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                File(getDestDir(requireContext())).deleteRecursively()
            } catch(exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

    /**
     * Single entry point for service results, told apart by action and then by command id. Several
     * branches use view!!, so a broadcast that arrives without a view throws.
     */
    private val packageServiceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val commandId = intent.getIntExtra(PackageIntentService.COMMAND_ID_KEY, -1)

            if(action == PackageIntentService.ACTION_COMMAND_RESULT) {
                if(commandId == COMMAND_ID_INSTALL
                    || commandId == COMMAND_ID_INSTALL_SPLIT_APK) {
                    ProgressDialog.hide(this@PackageFragment)
                    val installResult = intent.getStringExtra(PackageIntentService.RESULT_KEY)
                    Log.d(TAG, "apk install result=$installResult")
                    // A null result counts as failure, and any result containing "success", in any
                    // case, counts as installed. A blank result also counts as installed. Example:
                    // "Failure [X]" shows the error snackbar with that text.
                    if (installResult == null || (!installResult.lowercase().contains("success") && installResult.trim { it <= ' ' }.isNotEmpty())) {
                        Snackbar.make(view!!, this@PackageFragment.getString(R.string.could_not_install_package_x, installResult ?: ""), Snackbar.LENGTH_SHORT).show()
                    } else {
                        Snackbar.make(view!!, this@PackageFragment.getString(R.string.package_installed), Snackbar.LENGTH_SHORT).show()
                        Analytics.logAnalyticsEvent(this@PackageFragment.context, "package_installed")
                    }
                    tryRefreshPackages()
                    tryCleanUpCachedFiles()
                } else if(commandId == COMMAND_ID_ENABLE_PACKAGE || commandId == COMMAND_ID_DISABLE_PACKAGE) {
                    ProgressDialog.hide(this@PackageFragment)
                }
            } else if(action == FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE) {
                // The request code set in requestSync comes back as a string extra and selects the
                // continuation. The cached file paths arrive in "key.result".
                if (intent.getStringExtra(FileCacheService.KEY_REQUEST_CODE) == CODE_COPIED_APK_TO_CACHE) {
                    intent.getStringArrayListExtra("key.result")?.let {
                        lifecycleScope.launch(Dispatchers.IO) {
                            Log.d(TAG, "apks copied to cache: $it")
                        }
                        ProgressDialog.show(
                            this@PackageFragment,
                            this@PackageFragment.getString(R.string.installing_ellipsis),
                            CODE_INSTALL_CANCEL
                        )
                        requestInstall(it)
                    } ?: run {
                        Snackbar.make(view!!, getString(R.string.err_cannot_install_from_this_location), Snackbar.LENGTH_LONG).show()
                    }
                } else if(intent.getStringExtra(FileCacheService.KEY_REQUEST_CODE) == CODE_COPIED_SPLIT_APKS_TO_CACHE) {
                    // The !! throws if the copy result has no path list.
                    requestSplitInstall(intent.getStringArrayListExtra("key.result")!!)
                }
            } else if(action == PackageIntentService.ACTION_PULL_FINISHED) {
                ProgressDialog.hide(this@PackageFragment)
                val message = intent.getStringExtra(PackageIntentService.RESULT_KEY)
                if(message != null) {
                    val snackbar = Snackbar.make(this@PackageFragment.view!!, message, Snackbar.LENGTH_LONG)
                    snackbar.show()
                }
                lifecycleScope.launch(Dispatchers.IO) {
                    Log.d(TAG, "pull finished: ${intent.getStringExtra(PackageIntentService.RESULT_KEY)}")
                }
            } else if(action == PackageIntentService.ACTION_UNINSTALLED) {
                ProgressDialog.hide(this@PackageFragment)
                val message = intent.getStringExtra(PackageIntentService.RESULT_KEY)
                if(!message.isNullOrBlank() && message != "") {
                    Snackbar.make(this@PackageFragment.view!!, message!!, Snackbar.LENGTH_LONG).show()
                }
                tryRefreshPackages()
            } else if(action == PackageIntentService.ACTION_INSTALL_PROGRESS) {
                Log.d(TAG, "ACTION_INSTALL_PROGRESS: ${intent.getStringExtra(PackageIntentService.RESULT_KEY)}")
                ProgressDialog.show(
                    this@PackageFragment,
                    intent.getStringExtra(PackageIntentService.RESULT_KEY) ?: "Installing...",
                    CODE_INSTALL_CANCEL
                )
            } else if(action == PackageIntentService.ACTION_INSTALLED) {
                ProgressDialog.hide(this@PackageFragment)
                val installResult = intent.getStringExtra(PackageIntentService.RESULT_KEY)
                Log.d(TAG, "apk install result=$installResult")
                if ((installResult == null) || (!installResult.lowercase().contains("success") && installResult.trim { it <= ' ' }.isNotEmpty())) {
                    Snackbar.make(view!!, this@PackageFragment.getString(R.string.could_not_install_package_x, installResult), Snackbar.LENGTH_SHORT).show()
                } else {
                    Snackbar.make(view!!, this@PackageFragment.getString(R.string.package_installed), Snackbar.LENGTH_SHORT).show()
                    Analytics.logAnalyticsEvent(this@PackageFragment.context, "package_installed")
                }
                tryRefreshPackages()
                tryCleanUpCachedFiles()
            }
        }
    }

    /**
     * Runs "dumpsys package <name>" through the ADB client on the current device. A null reply
     * becomes an empty string, which shows an empty list.
     */
    suspend fun getPackageInfo(pkgName: String): String {
        return withContext(Dispatchers.IO) {
            adbClient.execAdbCommand(adbDeviceHolder?.device, "shell", "dumpsys package $pkgName") ?: ""
        }
    }

    /**
     * Reloads without forcing, so the minimal listing runs only when the list is empty. It then
     * schedules the spinner off after 2000 ms and ignores failures, such as being detached.
     */
    fun tryRefreshPackages() {
        loadPackages(adbDeviceHolder?.device)
        try {
            Handler(requireContext().mainLooper).postDelayed(
                {
                    swipeRefreshLayout?.isRefreshing = false
                },
                2000
            )
        } catch(e:Exception) {

        }
    }

    /**
     * The dialog's dismissal returns to onActivityResult with DOWNLOAD_DIALOG_DISMISSED_CODE, and
     * the pull starts there.
     */
    fun showDownloadDialog(pkg: String) {
        val dialog = DownloadDialog.create("Download  '${pkg}' to ", pkg)
        if (!dialog!!.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(this, DOWNLOAD_DIALOG_DISMISSED_CODE)
            dialog.show(requireFragmentManager())
        }
    }

    /**
     * The result arrives as ACTION_PULL_FINISHED.
     */
    private fun requestPull(pkg: String, dest: String) {
        val intent = Intent(context, PackageIntentService::class.java)
            .setAction(PackageIntentService.ACTION_PULL)
        synchronized(mutex) {
            adbDeviceHolder?.device?.let {
                intent.putExtra("key.android.device", adbDeviceHolder?.device)
            }
        }
        intent.putExtra(PackageIntentService.KEY_PKG, pkg)
        intent.putExtra(PackageIntentService.KEY_DESTINATION, dest)
        requireContext().startService(intent)
    }

    private fun requestPullStoragePermission() {
        requestPermissions(arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), PULL_PERMISSION_REQ_CODE)
    }

    /**
     * Example: enabling com.a sends "pm enable com.a", and disabling sends "pm disable-user --user
     * 0 com.a", both through "shell". The command id tells packageServiceReceiver to close the
     * progress dialog.
     */
    private fun requestEnablePackage(pkgName: String, enable: Boolean) {
        val intent = Intent(context, PackageIntentService::class.java)
            .setAction(PackageIntentService.ACTION_COMMAND_START)
        adbDeviceHolder?.device?.let {
            intent.putExtra("key.android.device", adbDeviceHolder?.device)
        }
        val data = Bundle()

        val argStr = if(enable) "enable" else "disable-user --user 0"
        data.putStringArray(PackageIntentService.COMMAND_KEY, listOf("shell", "pm $argStr $pkgName").toTypedArray())
        intent.putExtras(data)
        intent.putExtra(PackageIntentService.COMMAND_ID_KEY, if(enable) COMMAND_ID_ENABLE_PACKAGE else COMMAND_ID_DISABLE_PACKAGE)
        requireContext().startService(intent)

        ProgressDialog.show(this, getString(if (enable) R.string.enabling_elipsis else R.string.disabling_elipsis), CODE_INSTALL_CANCEL)
    }

    fun showInstallSelectDialog() {
        InstallSelectDialog.show(this)
    }

    /**
     * Registers the receivers. If the adapter is empty and no refresh is already spinning, it also
     * starts a reload; an exception while checking the spinner skips the reload.
     */
    fun start() {
        requireContext().regRec(
                packageListingReceiver,
                IntentFilter().also { it.addAction(PackageListingService.ACTION_LISTED_PACKAGES) }
        )

        val filter = IntentFilter(PackageIntentService.ACTION_COMMAND_RESULT).also {
            it.addAction(PackageIntentService.ACTION_PULL_FINISHED)
            it.addAction(PackageIntentService.ACTION_UNINSTALLED)
            it.addAction(PackageIntentService.ACTION_INSTALL_PROGRESS)
            it.addAction(PackageIntentService.ACTION_INSTALLED)
            it.addAction(PackageIntentService.ACTION_GET_PACKAGE_PATH_RESULT)
            it.addAction(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE)
        }
        requireContext().regRec(
            packageServiceReceiver,
            filter
        )
        // Registered with LocalBroadcastManager, unlike the other two receivers, so stop() must
        // unregister it there too.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(deviceSelectedReceiver, IntentFilter("bugjaeger.action.device.selected"))

        // load packages if the list is still empty and no refresh is running
        if (packageList != null) {
            if (packageList!!.adapter?.itemCount == 0) {
                try {
                    val layout = swipeRefreshLayout ?: return
                    if (layout.isRefreshing) {
                        return
                    }
                } catch(ignored: Exception) {
                    return
                }
                tryRefreshPackages()
            }
        }
    }

    /**
     * Must follow a matching start(). unregisterReceiver throws for a receiver that is not
     * registered.
     */
    fun stop() {
        Log.d(TAG, "stop")
        requireContext().unregisterReceiver(packageServiceReceiver)
        requireContext().unregisterReceiver(packageListingReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(deviceSelectedReceiver)
        Log.d(TAG, "stopped")
    }

    companion object {
        const val TAG = "PackageFragment"

        /**
         * Request codes for permissions and dialogs. Each value is distinct, so onActivityResult
         * and onRequestPermissionsResult can tell them apart.
         */
        private const val INSTALL_APK_PERMISSION_REQ_CODE = 6655
        private const val PULL_PERMISSION_REQ_CODE = 6111
        private const val SEARCH_DIALOG_DISMISSED_CODE = 6667
        private const val DOWNLOAD_DIALOG_DISMISSED_CODE = 1234

        /**
         * Sent under COMMAND_ID_KEY and returned in ACTION_COMMAND_RESULT, where
         * packageServiceReceiver matches on them.
         */
        val COMMAND_ID_INSTALL = 1
        val COMMAND_ID_LIST_PACKAGES = 2
        val COMMAND_ID_INSTALL_SPLIT_APK = 3
        val COMMAND_ID_UNINSTALL_GOT_PATH = 4
        val COMMAND_ID_ENABLE_PACKAGE = 5
        val COMMAND_ID_DISABLE_PACKAGE = 6
        private const val CODE_INSTALL_CANCEL = 6660
        private const val CODE_UNINSTALL_CANCEL = 6670
        private const val CODE_UNINSTALL_CONFIRMED = 6680

        private const val APK_INSTALL_TMP_DIR = "apk_install_tmp_dir"
        /**
         * The same directory is the copy destination in requestSync and the directory deleted by
         * tryCleanUpCachedFiles.
         */
        fun getDestDir(context: Context) = File(context.externalCacheDir, APK_INSTALL_TMP_DIR).absolutePath

        /**
         * Passed to FileCacheService as string extras and compared by value when the copy-finished
         * broadcast arrives.
         */
        private const val CODE_COPIED_APK_TO_CACHE = "code.copied.apk.to.cache"
        private const val CODE_COPIED_SPLIT_APKS_TO_CACHE = "code.copied.split.apks.to.cache"
    }
}
