/*
 * Lists packages loaded by ApkItemLoaderService, lets the user filter and select them, and sends
 * install requests for the selection to PackageIntentService. The loader is started from onCreate,
 * and its broadcast reaches apkItemsReceiver, which fills unfilteredListItems and the shown list
 * data sorted by name. Search rebuilds data from unfilteredListItems, and selection changes from
 * the adapter or the menu go into selected, keyed by packageName. installSelected sends one
 * request per split package plus one batch for all single-APK packages, and exportReceiver hides
 * the progress UI when a completion broadcast arrives. Both receivers are registered in onResume
 * and unregistered in onPause, so broadcasts sent while the activity is paused are not handled
 * here.
 */
package eu.dranovo.hackendebug.packages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.ActivityApkListBinding
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec
import java.io.File
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApkListActivity : AppCompatActivity(), ProgressDialog.CancelListener {

    companion object {
        val TAG = "ApkListActivity"
        /**
         * Passed to ProgressDialog.show by installSelected and handed back to onCancel, which
         * stops PackageIntentService whatever code it receives.
         */
        val CODE_INSTALL_CANCEL = 6655
        val KEY_SELECTED = "key.selected"
        val KEY_APK_LIST_ITEMS = "key.apk.list.items"
    }

    // initialization
    var device: AndroidDevice? = null

    lateinit var searchView: SearchView
    lateinit var loadingSnack: Snackbar
    var installingSnack: Snackbar? = null

    /**
     * Declared lateinit but not assigned in this class, so reading it here would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var interstitialAd: InterstitialAd
    lateinit var firebaseAnalytics: FirebaseAnalytics

    // filtering & sorting
    var filterStr = ""

    // interruption handling
    var interruptedAction: String? = null
    /**
     * Read from the saved state in restoreVars and written back in onSaveInstanceState, so both
     * values survive recreation of the activity.
     */
    var interruptedPackageInfo: PackageInfo? = null

    // adapter stuff
    lateinit var layoutManager: FixLinearLayoutManager
    /**
     * The list handed to the adapter; it is only cleared and refilled in place, never reassigned,
     * and each change is followed by notifyDataSetChanged.
     */
    val data = ArrayList<ApkListItem>()
    /**
     * Full loaded list that filtering starts from, so clearing the search query brings back every
     * item.
     */
    val unfilteredListItems = ArrayList<ApkListItem>()
    /**
     * Holds at most one entry per packageName, because addSelected checks selectedContains first.
     */
    val selected = ArrayList<ApkListItem>()

    private lateinit var binding: ActivityApkListBinding

    /**
     * Lazy, so the adapter is built on first use (initView or a broadcast), after selectedListener
     * below has been initialized.
     */
    val adapter by lazy {
        ApkListAdapter(applicationContext, data, selectedListener, lifecycleScope)
    }

    // listeners
    val selectedListener = object : ApkListener {
        override fun onAction(item: ApkListItem) {
            // The adapter sets isSelected before calling back, so this only mirrors that flag into
            // the selected list.
            if (item.isSelected) addSelected(item) else removeSelected(item)
            updateTitle()
        }
    }

    val exportReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "export action ${intent?.action}")

            if (intent?.action == PackageIntentService.ACTION_INSTALL_PROGRESS) {

                val msg = intent.getStringExtra(PackageIntentService.RESULT_KEY)
                // Progress messages are shown as a toast unless they contain "success" in any
                // letter case; null or empty messages are dropped.
                if (msg != null && msg.isNotEmpty() && !(msg.lowercase().contains("success")))
                    Utils.showShortToast(this@ApkListActivity, msg)

                // A missing KEY_PROGRESS extra is logged as -1%.
                Log.d(
                    TAG, "Exported progress: " + intent.getIntExtra(
                        PackageIntentService.KEY_PROGRESS, -1
                    ) + "%"
                )

            } else if (intent?.action == PackageIntentService.ACTION_INSTALLED) {

                // Completion of either a batch install or a split install hides both the dialog
                // and the snackbar that installSelected showed.
                ProgressDialog.hide(this@ApkListActivity)
                installingSnack?.dismiss()

            } else if (intent?.action == PackageIntentService.ACTION_INSTALL_SPLIT_APK_RESULT) {
                Log.d(TAG, "Install result=$intent")
                try {
                    ProgressDialog.hide(this@ApkListActivity)
                    installingSnack?.dismiss()
                } catch (e: Exception) { /* Ignore */
                }
            }
        }
    }

    // receivers
    val apkItemsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // Dismissed on any broadcast this receiver gets, before the action is checked.
            loadingSnack.dismiss()

            Log.d(TAG, "Received ${intent?.action}")

            if (intent != null && intent.action == ApkItemLoaderService.ACTION_PACKAGE_INFO_LOADED) {
                loadItems(intent)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun requestSplitApkInstall(apkPaths: ArrayList<String>) {
        Log.d(TAG, "Requesting split APK install for paths: ${apkPaths.joinToString()}")
        val installIntent = Intent(this, PackageIntentService::class.java)
        installIntent.action = PackageIntentService.ACTION_INSTALL_SPLIT_APK
        // Same extra key that onCreate reads the device from, so the device chosen by the caller
        // is forwarded to the service.
        installIntent.putExtra("key.android.device", device)
        // Pass the paths of base and split APKs
        installIntent.putStringArrayListExtra(PackageIntentService.KEY_APK_URI_LIST, apkPaths)
        installIntent.putExtra(PackageIntentService.COMMAND_ID_KEY, PackageFragment.COMMAND_ID_INSTALL_SPLIT_APK)
        startService(installIntent)
    }

    fun addSelected(item: ApkListItem) {
        if (!selectedContains(item)) {
            selected.add(item)
        }
    }

    fun applyFilter(list: ArrayList<ApkListItem>, filterStr: String?) {
        // A null or empty filter leaves the list untouched.
        if (filterStr == null || filterStr == "" || filterStr.isEmpty()) {
            return
        } else {
            val filteredData = ArrayList<ApkListItem>(list.size)

            for (item in list) {
                // Matching ignores case (Locale.ROOT) and checks both fields; for example, "cam"
                // matches an item named "Camera" and one with package "com.android.camera".
                if (item.name.lowercase(Locale.ROOT)
                        .contains(filterStr.lowercase(Locale.ROOT)) || item.packageName.lowercase(
                        Locale.ROOT
                    ).contains(filterStr.lowercase(Locale.ROOT))
                ) {
                    filteredData.add(item)
                }
            }
            // The list is filtered in place, so callers pass a copy when the source must stay
            // whole, as performFiltering does.
            list.clear()
            list.addAll(filteredData)
        }
    }

    fun initData(savedInstance: Bundle?) {
        requestPackageInfo()
    }

    fun initView() {
        setSupportActionBar(binding.apkListToolbar)
        supportActionBar?.setBackgroundDrawable(
            resources?.getDrawable(
                R.color.bgDarkBlue, null
            )
        )

        // recyclerview
        layoutManager = FixLinearLayoutManager(this)
        binding.rvApkList.layoutManager = layoutManager
        binding.rvApkList.adapter = adapter
        binding.rvApkList.setHasFixedSize(true)

        // installSelected is a suspend function, so the click starts it in lifecycleScope; it is
        // cancelled if the activity is destroyed.
        binding.butChooseDest.setOnClickListener {
            lifecycleScope.launch {
                installSelected()
            }
        }
    }

    suspend fun installSelected() {
        // With nothing selected, only a toast is shown and no dialog or service call happens.
        if (selected.size <= 0) {
            Utils.showShortToast(this, getString(R.string.err_select_app_to_install)) // Use string resource
            return
        }

        // Show progress dialog
        ProgressDialog.show(
            this, getString(R.string.installing_ellipsis),
            CODE_INSTALL_CANCEL
        )
        // Show snackbar
        installingSnack = Snackbar.make(binding.rootLayout, getString(R.string.installing_ellipsis), Snackbar.LENGTH_INDEFINITE)
        installingSnack?.show()

        val singleApkPaths = ArrayList<String>()
        var splitRequestCount = 0
        
        for (item in selected) {
            try {
                // Check if this is a split APK package
                val packageInfo = withContext(Dispatchers.IO) {
                    packageManager.getPackageInfo(item.packageName, 0)
                }
                val splitApkPaths = packageInfo.applicationInfo?.splitSourceDirs
                
                // Packages with split APKs are installed at once, each in its own request, because
                // base and splits must be installed together. Example: three selected items, A
                // with two splits and B and C without, give one split request of three paths for A
                // and one batch of two paths for B and C.
                if (splitApkPaths != null && splitApkPaths.isNotEmpty()) {
                    // For split APK packages, install them immediately
                    val allApkPaths = ArrayList<String>()
                    // The base APK path comes first in the list, followed by the split paths.
                    allApkPaths.add(packageInfo.applicationInfo!!.sourceDir)  // Base APK
                    allApkPaths.addAll(splitApkPaths)          // Split APKs
                    
                    requestSplitApkInstall(allApkPaths)
                    splitRequestCount++
                } else {
                    // For single APK packages, add to our batch
                    singleApkPaths.add(item.apkPath)
                }
            } catch (e: Exception) {
                // A failed lookup (for example, a package no longer installed) skips only that
                // item; the loop goes on with the rest.
                Log.e(TAG, "Failed to process package: ${item.packageName}", e)
                withContext(Dispatchers.Main) {
                    Utils.showShortToast(
                        this@ApkListActivity, "Error processing ${item.name}"
                    )
                }
            }
        }

        // Now request all single APK installs in one batch
        if (singleApkPaths.isNotEmpty()) {
            requestApkInstall(singleApkPaths)
        } else if (splitRequestCount == 0) {
            ProgressDialog.hide(this)
            installingSnack?.dismiss()
        }
    }

    fun loadItems(intent: Intent) {
        val dataLoaded =
            intent.getParcelableArrayListExtra<ApkListItem>(ApkItemLoaderService.KEY_APK_ITEMS)
        data.clear()
        unfilteredListItems.clear()
        // The KEY_APK_ITEMS extra must be present, or the !! throws; both lists are replaced, not
        // merged.
        data.addAll(dataLoaded!!.sortedBy { it.name })
        unfilteredListItems.addAll(data)
        adapter.notifyDataSetChanged()
    }

    override fun onCancel(cancelCode: Int) {
        Utils.killServiceIfRunning(this, PackageIntentService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityApkListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadingSnack = Snackbar.make(binding.rootLayout, getString(R.string.loading_package_list), Snackbar.LENGTH_INDEFINITE)

        // Any exception during setup is printed and the activity stays open. loadingSnack must
        // exist before this block, because initData shows it.
        try {
            restoreVars(savedInstanceState)
            initData(savedInstanceState)
            initView()

            val deviceExtra = "key.android.device"
            if (intent.hasExtra(deviceExtra)) device =
                intent.getParcelableExtra(deviceExtra)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.apk_list_ativity_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView.clearFocus()
                return true
            }
        })

        // If a filter is still set, for example after the menu is recreated, the search view is
        // expanded and setQuery with submit=true runs onQueryTextSubmit, which refilters and
        // clears focus.
        searchView.setIconifiedByDefault(true)

        if (filterStr.isNotEmpty()) {
            searchView.isIconified = false
            searchView.setQuery(filterStr, true)
        }

        Utils.fixSearchViewColor(this, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only the currently shown (filtered) items change: they are added to or removed from
            // `selected`, and the title is updated.
            R.id.action_select_all -> {
                for (pi in data) {
                    pi.isSelected = true
                    addSelected(pi)
                }
                updateTitle()
                adapter.notifyDataSetChanged()
            }
            R.id.action_deselect_all -> {
                for (pi in data) {
                    pi.isSelected = false
                    removeSelected(pi)
                }
                updateTitle()
                adapter.notifyDataSetChanged()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AdbServerService.tryNotifyAppPaused(this)

        // Unregistering mirrors the registration in onResume; unregistering a receiver that is not
        // registered would throw IllegalArgumentException.
        unregisterReceiver(apkItemsReceiver)
        unregisterReceiver(exportReceiver)
    }

    override fun onResume() {
        super.onResume()
        AdbServerService.tryNotifyAppResumed(this)

        registerApkItemReceiver()
        registerExportReceiver()

        adapter.notifyDataSetChanged()

        Log.d(TAG, "selected: ${selected.size}")

        // When selected is empty, it is rebuilt from the isSelected flags on the loaded items.
        if (selected.size == 0) {
            for (pi in unfilteredListItems) {
                if (pi.isSelected) {
                    addSelected(pi)
                    Log.d(TAG, "selected: ${pi.packageName}")
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Failures while writing to the bundle are printed and ignored, so saving state never
        // throws out of this method.
        try {
            outState.putString("interruptedAction", interruptedAction)
            outState.putParcelable("interruptedPackageInfo", interruptedPackageInfo)
            outState.putParcelableArrayList(KEY_APK_LIST_ITEMS, unfilteredListItems)
            outState.putParcelableArrayList(KEY_SELECTED, selected)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun performFiltering(query: String) {
        filterStr = query
        data.clear()
        // Filtering works on a copy of unfilteredListItems, so the full list stays available for
        // later queries.
        if (filterStr != "") {
            val tmpList = ArrayList(unfilteredListItems)
            applyFilter(tmpList, filterStr)
            data.addAll(tmpList)
        } else {
            data.addAll(unfilteredListItems)
        }
        adapter.notifyDataSetChanged()
    }

    fun registerApkItemReceiver() {
        val flt = IntentFilter(ApkItemLoaderService.ACTION_PACKAGE_INFO_LOADED)
        regRec(this, apkItemsReceiver, flt)
    }

    fun registerExportReceiver() {
        // One receiver handles the progress, batch-complete and split-result broadcasts from
        // PackageIntentService.
        val filter = IntentFilter(PackageIntentService.ACTION_INSTALL)
        filter.addAction(PackageIntentService.ACTION_INSTALL_PROGRESS)
        filter.addAction(PackageIntentService.ACTION_INSTALLED)
        filter.addAction(PackageIntentService.ACTION_INSTALL_SPLIT_APK_RESULT)

        regRec(this, exportReceiver, filter)
    }

    fun removeSelected(pi: ApkListItem) {
        // Items are matched by packageName, not by identity; the loop stops after the first match
        // because selected holds no duplicates.
        val iter = selected.iterator()
        while (iter.hasNext()) {
            if (iter.next().packageName == pi.packageName) {
                iter.remove()
                break
            }
        }
    }

    fun requestApkInstall(apkPaths: List<String>, forceCopyToCache: Boolean = false) {
        val uriList = ArrayList<Uri>()
        for (absoluteFilePath in apkPaths) {
            // DocumentFile.fromFile wraps the path as a file-scheme Uri; no file is read or copied
            // here.
            val docFile: DocumentFile = DocumentFile.fromFile(File(absoluteFilePath))
            val apkCopyUri = docFile.uri
            uriList.add(apkCopyUri)
        }

        val installIntent = Intent(this, PackageIntentService::class.java)
        installIntent.action = PackageIntentService.ACTION_INSTALL
        installIntent.putExtra("key.android.device", device)
        installIntent.putExtra(
            PackageIntentService.KEY_APK_URI_LIST,
            uriList as Serializable
        )
        installIntent.putExtra(PackageIntentService.KEY_FORCE_COPY_TO_CACHE, forceCopyToCache)
        // The toast shows the count and picks the singular for one file; for example, two paths
        // end in "2 APK files...".
        Utils.showLongToast(this, "${getString(R.string.installing_ellipsis)} ${uriList.size} " +
                "APK ${if (uriList.size == 1) "file" else "files"}...")
        installIntent.putExtra(PackageIntentService.COMMAND_ID_KEY, PackageFragment.COMMAND_ID_INSTALL)
        startService(installIntent)
    }

    fun requestPackageInfo() {

        loadingSnack.show()

        val loadIntent = Intent(this, ApkItemLoaderService::class.java)
        // The service answers with an ACTION_PACKAGE_INFO_LOADED broadcast, which apkItemsReceiver
        // handles only while the activity is resumed.
        loadIntent.action = ApkItemLoaderService.ACTION_LOAD_PACKAGE_INFO
        startService(loadIntent)
    }

    fun restoreVars(savedInstance: Bundle?) {
        interruptedAction = savedInstance?.getString("interruptedAction")
        interruptedPackageInfo = savedInstance?.getParcelable("interruptedPackageInfo")
    }

    fun selectAll(makeSelected: Boolean) {
        selected.clear()
        for (pi in unfilteredListItems) {
            pi.isSelected = makeSelected
        }
        if (makeSelected) {
            selected.addAll(unfilteredListItems)
            supportActionBar?.title = "Selected " + selected.size + "/" + unfilteredListItems.size
        } else {
            supportActionBar?.title = getString(R.string.app_name)
        }
        adapter.notifyDataSetChanged()
    }

    fun selectedContains(item: ApkListItem): Boolean {
        // Linear scan by packageName, so selecting all n shown items costs about n² comparisons.
        for (selectedItem in selected) {
            if (item.packageName == selectedItem.packageName) {
                return true
            }
        }
        return false
    }

    fun updateTitle() {
        // The count is taken against the full list, not the filtered one; for example, 3 selected
        // out of 40 loaded shows "Selected 3/40" even while a search shows fewer rows.
        if (selected.size > 0) {
            supportActionBar?.title = "Selected " + selected.size + "/" + unfilteredListItems.size
        } else {
            supportActionBar?.title = getString(R.string.app_name)
        }
    }
}
