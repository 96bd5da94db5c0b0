/*
 * Main screen of the app, built around a tabbed pager of ten device-tool pages, a spinner of
 * connected devices, and a floating action button whose icon and action follow the current page.
 * Work happens in background services that are started by intents: the ADB server, device listing,
 * connection, scanner, screencap and command processing. Their results come back as broadcasts to
 * receivers that start() registers in onResume and stop() releases in onPause. A device list
 * arrives at devListReceiver, fillDeviceList replaces connectedDevices, and the spinner redraws.
 * The spinner selection sets selectedDevice, which fragments read through getDevice() or receive
 * through DeviceSelectedListener. Wi-Fi targets that connected successfully are stored in
 * DataStore and reconnected when the ADB server reports it has started, and the last viewed page
 * is kept in shared preferences between pauses.
 */
package eu.dranovo.hackendebug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import eu.dranovo.hackendebug.about.AboutDialog
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.DeviceListingService
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.backup.BackupFragment
import eu.dranovo.hackendebug.commands.Command
import eu.dranovo.hackendebug.commands.CommandProcessingService
import eu.dranovo.hackendebug.commands.CommandsFragment
import eu.dranovo.hackendebug.commands.RawAdbCommandsService
import eu.dranovo.hackendebug.commands.ShellActivity
import eu.dranovo.hackendebug.connection.ConnectDialog
import eu.dranovo.hackendebug.connection.ConnectionControlViewModel
import eu.dranovo.hackendebug.connection.ConnectionService
import eu.dranovo.hackendebug.connection.ScannerService
import eu.dranovo.hackendebug.device.DeviceFragment
import eu.dranovo.hackendebug.engagement.EngagementManager
import eu.dranovo.hackendebug.engagement.TipDialogFragment
import eu.dranovo.hackendebug.files.FileManagerFragment
import eu.dranovo.hackendebug.flashing.FastbootShellActivity
import eu.dranovo.hackendebug.flashing.FlashingFragment
import eu.dranovo.hackendebug.help.HelpDialog
import eu.dranovo.hackendebug.logcat.LeanLogcatFragment
import eu.dranovo.hackendebug.packages.PackageFragment
import eu.dranovo.hackendebug.prefs.PrefsActivity
import eu.dranovo.hackendebug.prefs.dataStore
import eu.dranovo.hackendebug.processes.ProcessFragment
import eu.dranovo.hackendebug.remote.RemoteControlFragment
import eu.dranovo.hackendebug.screencap.ScreencapFragment
import eu.dranovo.hackendebug.screencap.ScreencapService
import eu.dranovo.hackendebug.utils.DeviceSelectedListener
import eu.dranovo.hackendebug.utils.FatalErrorDialog
import eu.dranovo.hackendebug.utils.GlobalProgressDialog
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.TabSelectedListener
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.needsManageExternalStoragePermission
import eu.dranovo.hackendebug.utils.showManageStorageExplanation
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_STATUS_CHANGED
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Hosts every tab and acts as the shared device holder for them, and as the listener for the
 * connect, progress-cancel, fatal-error and tab-selection callbacks.
 */
class MainActivity : AppCompatActivity(), AdbDeviceHolder, ConnectDialog.ConnectDialogListener, ProgressDialog.CancelListener, FatalErrorDialog.DismissListener, TabSelectedListener {

    /**
     * Positions of the pages in the pager. They must match the order of the addFragment calls in
     * initPagerAdapter and the tabs set up in initTabs, because the FAB, the menu and the back key
     * pick pages and fragments by these numbers alone.
     */
    object FragmentIndices {
        val COMMANDS = 0
        val LOGCAT = 1
        val PAKCAGES = 2
        val PROCESSES = 3
        val SCREENCAP = 4
        val DEVICE = 5
        val FILES = 6
        val BACKUP = 7
        val FLASHING = 8
        val REMOTE = 9
    }

    /**
     * Runs delayed retries: tryStartService after 4000 ms and onScan after 1000 ms. Its pending
     * callbacks are removed in onDestroy so that no retry runs against a destroyed activity.
     */
    private var retryDelayedHandler: Handler? = null
    /**
     * Created in onCreate before any other use. It holds at most one pending delayed FAB show,
     * because setFabVisible clears it before posting.
     */
    private lateinit var showFabDelayedHandler: Handler

    internal var interstitialAd: InterstitialAd? = null
    internal var adRefreshHandler: Handler? = null

    internal val INTERSTITIAL_REFRESH_SECONDS = 120

    /**
     * Plays the shutter click when a capture starts from the FAB and the sound preference is on.
     */
    private val sound =  MediaActionSound()

    // current device
    @Volatile
    private var selectedDevice: AndroidDevice? = null

    // keeps an explicit "no device" choice when the device list is refreshed
    internal var preserveExplicitNoSelection = false

    // all connected android devices
    internal val connectedDevices: ArrayList<AndroidDevice> = ArrayList()

    /**
     * Backed by the same connectedDevices list object, not a copy. Every change to
     * connectedDevices therefore has to be followed by notifyDataSetChanged, or the spinner shows
     * stale rows.
     */
    private var devicesAdapter: DeviceSpinnerAdapter? = null

    /**
     * Set by handleFatalError. From then on onResume returns at once and onPause only releases
     * receivers that are still registered.
     */
    private var exitOnFatalErr = false

    // true between start() and stop()
    private var receiversRegistered = false

    // Firebase analytics
    private var firebaseAnalytics : FirebaseAnalytics? = null

    // last state reported by the ADB server
    private var serverOnline = false

    /**
     * Null until onCreateOptionsMenu runs, so every use here goes through a safe call and does
     * nothing before the menu is inflated.
     */
    internal var menu: Menu? = null
    /**
     * Its icon mirrors the ADB server state: a check mark when the server is up, a no-data icon
     * when it is down or finished.
     */
    private var restartServerMenu: MenuItem? = null

    private var appBarLayout: AppBarLayout? = null
    internal var collapsingToolbarLayout: CollapsingToolbarLayout? = null

    internal var rootLayout: CoordinatorLayout? = null
    private var includeDevices: View? = null
    private var devicesSpin: Spinner? = null
    private var connectBut: ImageButton? = null

    // state of the connection control sheet, shared with it through activityViewModels()
    internal val connectionControlViewModel: ConnectionControlViewModel by viewModels()

    // asks for POST_NOTIFICATIONS; the answer is only logged
    internal val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Log.d(TAG, "Notification permission granted: $granted")
        }

    internal var toolbar: Toolbar? = null
    internal var fabButton: com.google.android.material.floatingactionbutton.FloatingActionButton? = null

    private var tabLayout: TabLayout? = null
    /**
     * Assigned in initView. The listeners, onResume and onPause all read it, so none of them may
     * run before onCreate has reached initView.
     */
    lateinit var pager: ViewPager
    var pagerAdapter: MainPagerAdapter? = null

    // set while the last viewed page is restored, and once the first restore is done
    internal var isRestoringPagerState = false
    /**
     * isRestoringPagerState is true only while onResume assigns the saved page to
     * pager.currentItem on the main thread. hasCompletedInitialPagerRestore becomes true after the
     * first such restore and stays true.
     */
    internal var hasCompletedInitialPagerRestore = false

    /**
     * Keeps fragments and their titles in two parallel lists, where an entry's index is its pager
     * position and its tab index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page
     * reaches the resumed state.
     */
    inner class MainPagerAdapter constructor(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Filled once by initPagerAdapter. instantiateItem overwrites entries, but nothing removes
         * them, so the count stays at ten.
         */
        private val fragments = java.util.ArrayList<Fragment>()
        private val fragmentLabels = java.util.ArrayList<String>()

        fun addFragment(fragment: Fragment, label: String) {
            fragments.add(fragment)
            fragmentLabels.add(label)
        }

        override fun getItem(pos: Int): Fragment {
            return fragments.get(pos)
        }

        /**
         * After the activity is recreated, the FragmentManager can hand back a fragment it
         * restored by tag instead of the fresh one that getItem returned. Storing that instance
         * here makes later getItem calls, such as the casts in fabClickListener and
         * onOptionsItemSelected, reach the fragment that is actually attached.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            return fragment
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return fragmentLabels.get(position)
        }
    }

    /**
     * On every page change it sets the page title on both the toolbar and the collapsing layout,
     * logs the screen, and hides the FAB. configureFapButton then shows it again only for pages
     * that have an action.
     */
    internal val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            showAdIfEligible()
            // Reads pager.currentItem rather than the position argument. The two are equal once
            // the page has been selected, and onResume also calls this method for page 0 by hand.
            val pageTitle = pagerAdapter!!.getPageTitle(pager.currentItem).toString()
            toolbar!!.title = pageTitle
            collapsingToolbarLayout!!.title = pageTitle

            logFirebaseScreen(pageTitle)

            // The FAB is hidden before it is reconfigured, so logcat, processes, device and remote
            // pages end up without a button.
            fabButton!!.hide()

            configureFapButton(position)
        }
    }

    /**
     * Sets the icon and shows the button only for commands, packages, screencap, files, backup and
     * flashing. Other positions leave the button as it is. The spinner listener also calls this
     * without hiding the button first, so there it can only show the button, never hide it.
     */
    internal fun configureFapButton(position: Int) {
        when {
            position == FragmentIndices.COMMANDS -> {
                fabButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_code_white_24dp))
                fabButton!!.show()
            }
            position == FragmentIndices.PAKCAGES -> {
                fabButton!!.setImageResource(R.drawable.baseline_add_24_white)
                fabButton!!.show()
            }
            position == FragmentIndices.SCREENCAP -> {
                fabButton!!.setImageResource(R.drawable.ic_camera_white_24dp)
                fabButton!!.show()
            }
            position == FragmentIndices.FILES -> {
                fabButton!!.setImageResource(R.drawable.ic_create_new_folder_white_24dp)
                fabButton!!.show()
            }
            position == FragmentIndices.BACKUP -> {
                fabButton!!.setImageResource(R.drawable.ic_backup_white_24dp)
                fabButton!!.show()
            }
            position == FragmentIndices.FLASHING -> {
                fabButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_code_flash_white_24dp))
                fabButton!!.show()
            }
        }
    }

    /**
     * Handles the replies of ConnectionService and ScannerService. Each reply closes the progress
     * dialog that onConnect, onScan or onPair opened.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ConnectionService.ACTION_ADB_CONNECT_RESULT -> {
                    GlobalProgressDialog.hide(supportFragmentManager)

                    val error = intent.getStringExtra(ConnectionService.KEY_ERROR)

                    // An empty error string counts as success, just like a missing error extra.
                    if (error != null && error!!.length > 0) {
                        Utils.showLongToast(this@MainActivity, error)
                        return
                    }
                    val ip = intent.getStringExtra(ConnectionService.KEY_IP_ADDRESS)
                    val port = intent.getStringExtra(ConnectionService.KEY_PORT)

                    // The target is remembered for reconnecting only when the reply carries both
                    // the IP address and the port.
                    if(ip != null && port != null) {
                        saveConnectDataForReconnect(ip, port)
                    }
                }
                // The scan reply only closes the dialog and logs an event. The devices it finds
                // reach the spinner through the device list broadcasts instead.
                ScannerService.ACTION_SCAN_COMPLETED -> {
                    ProgressDialog.hide(this@MainActivity)
                    Analytics.logAnalyticsEvent(this@MainActivity, "search_completed")
                }
                // The pairing outcome text comes in the "key.result" extra and is shown as a long
                // toast whether pairing worked or not.
                ConnectionService.ACTION_ADB_PAIR_RESULT -> {
                    ProgressDialog.hide(this@MainActivity)
                    val result = intent.getStringExtra("key.result")
                    if(result != null) {
                        Utils.showLongToast(this@MainActivity, result)
                    }
                }
            }
        }
    }

    /**
     * Of the four actions registered in registerScreencapReceiver, only the start and finish of a
     * capture are handled. The other two are ignored.
     */
    private val screencapReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            val action = intent.action
            // While a capture runs, the FAB shows a clear icon, so the next tap reaches
            // handleScreencapClick, finds the service running and stops it. When the service
            // finishes, the camera icon comes back. Neither branch checks which page is visible.
            if (action == "eu.dranovo.hackendebug.started.capturing.screenshot") {
                if(fabButton != null) {
                    fabButton!!.setImageResource(R.drawable.ic_clear_accent_24dp)
                    fabButton!!.show()
                }
            }
            else if (action == "eu.dranovo.hackendebug.capture.service.finished") {
                if(fabButton != null) {
                    fabButton!!.setImageResource(R.drawable.ic_camera_white_24dp)
                    fabButton!!.show()
                }
            }
        }
    }

    /**
     * Receives the ADB server's state changes, USB and fastboot device arrivals and removals, and
     * fatal errors. Actions come from initAdbServiceReceiver, including a FATAL.ERROR action that
     * is wrapped in an UnsatisfiedLinkError so it goes through the same handleFatalError path as a
     * failed native load.
     */
    private val adbServerReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            val action = intent.action
            Log.d(TAG, "adbServerReceiver received: $action")
            when (action) {
                "action.adb.finished" -> {
                    // A finished server shows the no-data icon until a later "started" or
                    // server-state broadcast changes it.
                    if(restartServerMenu != null) {
                        restartServerMenu!!.setIcon(R.drawable.baseline_mobiledata_off_24)
                    }
                }
                "action.adb.starting" ->                     {                }
                "action.adb.started" ->                     {
                    // Only the "started" event triggers reconnecting to the saved Wi-Fi targets. A
                    // server-state reply only updates the icon.
                    if(restartServerMenu != null) {
                        restartServerMenu!!.setIcon(R.drawable.baseline_check_circle_outline_24_blue)
                    }
                    Log.d(TAG, "Server started")
                    handleReconnectLastWifiConnections()
                }
                "action.server.state" -> {
                    Log.d(TAG, "Received server state")
                    // A missing extra is read as offline. The value is also kept for
                    // onCreateOptionsMenu, which can run after this broadcast has arrived.
                    serverOnline = intent.getBooleanExtra("key.result", false)
                    if(restartServerMenu != null) {
                        restartServerMenu!!.setIcon(if(!serverOnline) R.drawable.baseline_mobiledata_off_24 else R.drawable.baseline_check_circle_outline_24_blue)
                    }
                }
                "action.adb.device.fatal.error" -> {
                    // The text is the port-taken message followed by the raw error from the
                    // service. Dismissing the dialog calls onUnderstand, which finishes the
                    // activity.
                    val dialog = FatalErrorDialog.create(getString(R.string.err_port_taken) + "\n\nOriginal error message:\n" + intent.getStringExtra("key.error"))
                    if (!dialog.isAdded && !dialog.isVisible) {
                        dialog.show(supportFragmentManager)
                    }
                }
                "action.adb.device.disconnected" -> {
                    // ADB connects and disconnects are not applied to the list directly. Both ask
                    // DeviceListingService for a fresh full list, which then replaces
                    // connectedDevices in fillDeviceList.
                    Log.d(TAG, "Device disconnected ${intent.getStringExtra("key_serial")}")
                    requestDeviceList()
                }
                "action.adb.device.connected" -> {
                    Log.d(TAG, "Device connected ${intent.getStringExtra("key_serial")}")
                    Analytics.logAnalyticsEvent(this@MainActivity, "device_connected")
                    requestDeviceList()
                    return
                }
                "action.fastboot.device.connected" -> {
                    Log.d(TAG, "Fastboot device connected")
                    // Fastboot devices are added here one at a time instead of through
                    // fillDeviceList. A device is skipped when an entry's fifth destructured
                    // component equals its device field, which keeps duplicates out when the same
                    // broadcast comes twice.
                    try {
                        // fastboot device -> add manually
                        val device = intent.getParcelableExtra<AndroidDevice>("key.android.device")
                        if (device != null) {
                            // check if device is not already in list!
                            var contained = false
                            // A linear scan with early exit, so a list of n entries costs at most
                            // n comparisons.
                            for (d in connectedDevices) {
                                val (_, _, _, _, deviceName) = d
                                if (device.device == deviceName) {
                                    contained = true
                                    break
                                }
                            }
                            // A later fillDeviceList clears the whole list, so fastboot entries
                            // added here last only until the next ADB list arrives.
                            if (!contained) {
                                connectedDevices.add(device)
                                devicesAdapter!!.notifyDataSetChanged()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "action.fastboot.device.disconnected" -> {
                    // Removes at most one entry. The field to match on is chosen from the incoming
                    // device alone: devpath if it is non-empty, otherwise serial if it is
                    // non-blank, otherwise the device name. For example, a device with an empty
                    // devpath and serial "abc" removes the first entry whose serial is "abc",
                    // whatever its devpath is.
                    val device = intent.getParcelableExtra<AndroidDevice>("key.android.device")
                    if (device != null) {
                        val iter = connectedDevices.iterator()
                        Log.d(
                            TAG, "Removing fastboot device " + device
                        )
                        while (iter.hasNext()) {
                            val (serial, devpath, _, _, deviceName) = iter.next()
                            Log.d(
                                TAG, "removing fastboot device" +
                                        " device.d=" + device.devpath + " vs dpath=" + devpath
                            )
                            // Only the first match is removed, and the loop stops there. When none
                            // of the three fields is set on the incoming device, nothing is
                            // removed.
                            if (device.devpath != null && device.devpath!!.length > 0) {
                                if (device.devpath == devpath) {
                                    iter.remove()
                                    Log.d(
                                        TAG,
                                        "Removing fastboot device with devpath " + device.devpath
                                    )
                                    devicesAdapter!!.notifyDataSetChanged()
                                    break
                                }
                            } else if (device.serial != null && device.serial!!.isNotBlank()) {
                                if (device.serial == serial) {
                                    iter.remove()
                                    Log.d(
                                        TAG,
                                        "Removing fastboot device with serial " + device.serial
                                    )
                                    devicesAdapter!!.notifyDataSetChanged()
                                    break
                                }
                            } else if (device.device != null && !device.device
                                    .isNullOrBlank()
                            ) {
                                if (device.device == deviceName) {
                                    iter.remove()
                                    devicesAdapter!!.notifyDataSetChanged()
                                    break
                                }
                            }
                        }
                    }
                }
                "eu.dranovo.hackendebug.full.action.FATAL.ERROR" -> handleFatalError(
                    UnsatisfiedLinkError(
                        intent.getStringExtra(
                            "key.error"
                        )
                    )
                )
            }
        }
    }

    /**
     * Dispatches on the visible page: screencap toggles a capture, files asks for a new folder,
     * backup opens the backup dialog, commands opens the ADB shell, flashing opens the fastboot
     * shell, and packages opens the install picker. Clicks on other pages do nothing except the ad
     * check at the end.
     */
    private val fabClickListener = View.OnClickListener {
        if (pager.currentItem == FragmentIndices.SCREENCAP) {
            handleScreencapClick()
        } else if (pager.currentItem == FragmentIndices.FILES) {
            handleFilesClick()
        } else if (pager.currentItem == FragmentIndices.BACKUP) {
            handleBackup()
        } else if (pager.currentItem == FragmentIndices.COMMANDS) {
            startInteractiveShell()
        } else if (pager.currentItem == FragmentIndices.FLASHING) {
            startFastbootShell()
        } else if(pager.currentItem == FragmentIndices.PAKCAGES) {
            // The cast fails if the entry at the packages index is not a PackageFragment. The
            // failure is only printed, so the click has no effect.
            try {
                val fragment = pagerAdapter?.getItem(FragmentIndices.PAKCAGES) as PackageFragment
                fragment.showInstallSelectDialog()
            }
            catch (e:Exception) { e.printStackTrace() }
        }

        // Runs after every click, whichever branch was taken.
        showAdIfEligible()
    }

    /**
     * Feeds the list that DeviceListingService sends into fillDeviceList. Its filter also carries
     * the command-enqueue action, which this receiver ignores.
     */
    private val devListReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            if (intent.action == DeviceListingService.ACTION_SENT_DEVICE_LIST)
                try {
                    // A broadcast without the list extra throws at the non-null assertion. It is
                    // caught and logged, and the current spinner contents stay as they are.
                    fillDeviceList(intent.getParcelableArrayListExtra(DeviceListingService.KEY_DEVICE_LIST)!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    logException(e)
                }
        }
    }

    /**
     * Throws a ClassCastException if the page at the commands index is not a CommandsFragment.
     */
    private val commandsFragment: CommandsFragment
        get() {
            val commandsFragment = pagerAdapter!!.getItem(FragmentIndices.COMMANDS) as CommandsFragment
            return commandsFragment
        }

    // number of captured screenshots in the cache directory
    private val fileCount: Int
        get() {
            // Counts only regular files ending in ".png" inside the cache's screenshots folder. It
            // returns 0 when that folder does not exist.
            val destDir = File(cacheDir.absoluteFile.toString() + "/screenshots")
            var count = 0
            if (destDir.exists()) {
                for (f in destDir.listFiles()) {
                    if (f.isFile && f.path.endsWith(".png")) {
                        count++
                    }
                }
            }
            return count
        }

    /**
     * Once exitOnFatalErr is set, onResume and onPause return early. The receivers and services
     * are no longer started, receivers still registered are released in onPause, and onUnderstand
     * closes the activity from the dialog.
     */
    private fun handleFatalError(e: Throwable) {
        logException(e)
        exitOnFatalErr = true
        val message = getString(R.string.err_cannot_load_libs)
        val errorDialog = FatalErrorDialog.create(message)
        if (!errorDialog.isAdded && !errorDialog.isVisible) {
            errorDialog.show(supportFragmentManager)
        }
    }

    /**
     * On a fresh start (no saved state), it loads the native library on an IO coroutine and
     * reports a load failure on the main thread. It then sets up analytics, the views and the ads.
     * A tip that came with the launching intent is shown only on a fresh start, so a rotation does
     * not show it again.
     */
    public override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        adRefreshHandler = Handler(mainLooper)
        retryDelayedHandler = Handler(mainLooper)
        showFabDelayedHandler = Handler(mainLooper)

        // Any exception while building the screen is only logged, so the activity stays open even
        // if the views are only partly set up.
        try {
            // Native.init runs off the main thread. Only UnsatisfiedLinkError and
            // NoClassDefFoundError are caught, and both turn into the fatal-error dialog.
            if (savedInstanceState == null)
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        Native.init()
                    } catch (e: UnsatisfiedLinkError) {
                        withContext(Dispatchers.Main) { handleFatalError(e) }
                    } catch (e: NoClassDefFoundError) {
                        withContext(Dispatchers.Main) { handleFatalError(e) }
                    }
                }

            try {
                // Obtain the FirebaseAnalytics instance.
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)

                // Collection is switched on only for devices that Analytics.isTestDevice does not
                // match. For test devices the collection setting is left unchanged.
                if(!Analytics.isTestDevice(this)) {
                    firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)
                }
            }
            catch(e:Exception) {
                e.printStackTrace()
                Log.e(TAG, "Could not initialize Crashlytics: $e")
            }

            initView()

            initAds()

            // A tip notification opens this activity with its tip; the tip's button goes to the tab it is about.
            if (savedInstanceState == null && intent.getBooleanExtra("extra_show_tip_dialog", false)) {
                // The default of -1 means the tip has no target tab. In that case no action
                // listener is attached, so the tip's button does not switch pages.
                val tab = intent.getIntExtra("extra_target_tab", -1)
                TipDialogFragment.newInstance(intent.getStringExtra("extra_tip_title") ?: "", intent.getStringExtra("extra_tip_msg") ?: "")
                    .also { if (tab >= 0) it.onActionListener = { pager.currentItem = tab } }
                    .show(supportFragmentManager, "tip")
            }
        } catch (e: Exception) {
            logException(e)
        }

    }

    /**
     * Drops every pending retry, FAB show and ad refresh, so none of them runs on a destroyed
     * activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            // The two nullable handlers use safe calls. showFabDelayedHandler is lateinit and was
            // assigned in onCreate.
            adRefreshHandler?.removeCallbacksAndMessages(null)
            retryDelayedHandler?.removeCallbacksAndMessages(null)
            showFabDelayedHandler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }

    }

    /**
     * Saves the selection and the whole device list, including the placeholder entry or fastboot
     * entries if they are present, so a recreated activity can show them before a new list
     * arrives.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("selectedDevice", selectedDevice)
        outState.putParcelableArrayList("connectedDevices", connectedDevices)
    }

    /**
     * Runs after onCreate, so initView has already run by this point. The restored devices are
     * appended to connectedDevices, and then the spinner is moved to the saved selection when
     * findDeviceIdx returns an index inside the list.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        try {
            // Any exception in the restore is swallowed. The screen then relies on the next device
            // list broadcast.
            selectedDevice = savedInstanceState.getParcelable("selectedDevice")

            val prevDevices = savedInstanceState.getParcelableArrayList<AndroidDevice>("connectedDevices")
            if (prevDevices != null) {
                connectedDevices.addAll(prevDevices)
                devicesAdapter?.notifyDataSetChanged()
            }

            // A result below 0 or past the end of the list leaves the spinner wherever it was.
            val foundIdx = AndroidDevice.findDeviceIdx(connectedDevices, selectedDevice)
            // restore previous selection
            if (foundIdx >= 0 && foundIdx < connectedDevices.size) {
                Log.d(TAG, "found at idx $foundIdx")
                Log.d(TAG, "tstxy_set_selection_restoreInstance")
                devicesSpin!!.setSelection(foundIdx)
            }
            else {
                Log.d(TAG, "cannot find previous")
            }
        } catch (e: Exception) {
            // ignore this error!
        }

    }

    /**
     * With an existing instance, a USB attach is passed on to the ADB server. An intent from a
     * finished-install notification removes the status notification.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)

        Log.d(TAG, "onNewIntent: $newIntent")

        val action = newIntent?.action

        // The action is compared as a literal string. It equals
        // UsbManager.ACTION_USB_DEVICE_ATTACHED, which forwardUsbIntentToAdbService puts on the
        // service intent.
        if(action == "android.hardware.usb.action.USB_DEVICE_ATTACHED") {
            forwardUsbIntentToAdbService(newIntent)
        }
        else if(action == Constants.ACTION_FINISHED_INSTALL_FROM_NOTIFICATION) {
            val notificationManager = NotificationManagerCompat.from(this)
            try {
                notificationManager.cancel(NOTIFICATION_ID_STATUS_CHANGED)
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the attached UsbDevice on to AdbServerService. An intent without a "device" extra is
     * only logged.
     */
    private fun forwardUsbIntentToAdbService(newIntent: Intent?) {
        try {
            // startService can throw, for example IllegalStateException when the app may not start
            // services from the background. The catch below logs that and drops the intent.
            if (newIntent!!.hasExtra("device")) {
                val usbDevice = newIntent.getParcelableExtra<UsbDevice>(
                    "device"
                )
                val serviceIntent = Intent(this, AdbServerService::class.java)
                serviceIntent.action = UsbManager.ACTION_USB_DEVICE_ATTACHED
                serviceIntent.putExtra("device", usbDevice)
                startService(serviceIntent)
            } else {
                Log.e(TAG, "ACTION_USB_DEVICE_ATTACHED contains no UsbDevice!!!")
            }
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "Could not forward intent to service...possibly not yet foreground: $e")
            e.printStackTrace()
        }
    }

    /**
     * Order matters here. start() registers the receivers before the server state is requested, so
     * the "action.server.state" reply has a listener when it arrives. The saved page is read on IO
     * and applied on the main thread, so it can land after the manual page-0 selection below.
     */
    public override fun onResume() {
        super.onResume()
        // After a fatal error nothing is started again, so the activity only shows the error
        // dialog.
        if (exitOnFatalErr) return

        // The menu may not exist on the first resume. In that case onCreateOptionsMenu calls this
        // again after inflating.
        handleManageStorageMenuItem()

        Log.d(TAG, "onResume called")

        AdbServerService.tryNotifyAppResumed(this)
        EngagementManager.onAppForegrounded(this)

        configureQuitMenuItem()

        start()

        // The page is read off the main thread and applied on it. The two flags bracket only the
        // assignment of pager.currentItem.
        lifecycleScope.launch(Dispatchers.IO) {
            val lastViewedFragment = getSharedPreferences(
                    APP_PREFS,
                    MODE_PRIVATE
            )
                    .getInt(KEY_LAST_VIEWED_PAGE, 0)

            // A saved value of 0, or no saved value, leaves the pager where it is. Setting the
            // same item does not fire onPageSelected.
            withContext(Dispatchers.Main) {
                isRestoringPagerState = true
                pager.currentItem = lastViewedFragment
                isRestoringPagerState = false
                hasCompletedInitialPagerRestore = true
            }
        }

        // The reply comes back as "action.server.state" to adbServerReceiver, which start() has
        // just registered. Failures to start the service are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent(this@MainActivity, AdbServerService::class.java)
                intent.action = "action.get.server.state"
                startService(intent)
            }
            catch (e:Exception) {
                // nope
            }
        }

        // ViewPager does not call onPageSelected for the first page it shows, so page 0 would
        // never get its title or FAB. Posting the call runs it after the current layout pass.
        if(pager.currentItem == 0) {
            pager.post {
                pageChangeListener.onPageSelected(0)
            }
        }

        // The title is interpolated into a string, so a null adapter is logged as the text "null".
        logFirebaseScreen("${pagerAdapter?.getPageTitle(pager.currentItem)}")
    }

    /**
     * Mirrors onResume: it tells the server and engagement logic the app is paused, releases the
     * receivers, and stores the current page for the next resume.
     */
    public override fun onPause() {
        super.onPause()

        // If the fatal error happened before start() ran, there is nothing to release. The flag
        // stops stop() from unregistering receivers that were never registered.
        if (exitOnFatalErr) {
            if (receiversRegistered) stop()
            return
        }

        AdbServerService.tryNotifyAppPaused(this)
        EngagementManager.onAppBackgrounded(this)

        stop()

        // apply() writes in the background. The value is read back on IO in onResume.
        getSharedPreferences(
            APP_PREFS,
            MODE_PRIVATE
        )
            .edit()
            .putInt(KEY_LAST_VIEWED_PAGE, pager.currentItem)
            .apply()
    }

    /**
     * Registers the device list receiver, the ADB server receiver, the connection receiver, the
     * screencap receiver, and the commands receiver through LocalBroadcastManager. In between, it
     * starts the ADB server and asks for a device list. The flag is set only after all
     * registrations have succeeded.
     */
    private fun start() {
        val filter = IntentFilter(DeviceListingService.ACTION_SENT_DEVICE_LIST)
        filter.addAction("eu.dranovo.hackendebug.full.action.command.enqueue")
        ContextCompat.registerReceiver(this, devListReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        initAdbServiceReceiver()

        tryStartService()

        registerConnectionReceiver()

        registerScreencapReceiver()

        registerCommandsReceiver()
        // stop() must only follow a completed start(). Unregistering a receiver that is not
        // registered throws, and onPause's fatal-error path checks this flag for that reason.
        receiversRegistered = true
    }

    /**
     * Starts the server only when Utils.isServiceRunning says it is not running. A device list is
     * requested in both cases.
     */
    private fun startAdbService() {
        // make sure that ADB server is running
        if (!Utils.isServiceRunning(this, AdbServerService::class.java))
            startService(Intent(this, AdbServerService::class.java))

        // request device list
        requestDeviceList()
    }

    /**
     * On failure it retries every 4000 ms until startAdbService succeeds. Only onDestroy removes a
     * pending retry, so the retries also continue while the activity is paused.
     */
    private fun tryStartService() {
        try {
            startAdbService()
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)

            // Each failed attempt posts exactly one new retry, so at most one retry is pending per
            // failure chain.
            retryDelayedHandler?.postDelayed({ tryStartService() }, 4000L)
        }

    }

    /**
     * Releases the five receivers that start() registered: four with the activity and one with
     * LocalBroadcastManager.
     */
    private fun stop() {
        // Each unregisterReceiver call throws if that receiver is not registered. This is why
        // stop() is paired with start() and why onPause checks receiversRegistered in its
        // fatal-error path.
        unregisterReceiver(adbServerReceiver)
        unregisterReceiver(screencapReceiver)
        unregisterReceiver(connectionReceiver)
        unregisterReceiver(devListReceiver)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandsReceiver)
        receiversRegistered = false
    }

    /**
     * Both shells use SHELL_REQ_CODE. The settings screen's code 9999 falls through without
     * action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult request $requestCode vs result$resultCode | action=${data?.action}")

        // Closing either shell broadcasts ACTION_STOP, limited to this package, so that commands
        // still queued for the shell do not keep running.
        if(requestCode == SHELL_REQ_CODE) {
            // stop all pending/queued commands on close
            val intent = Intent(RawAdbCommandsService.ACTION_STOP)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }

        // The ad check runs only when the shell returned RESULT_SHOW_AD, and only for the shell
        // request code.
        if(requestCode == SHELL_REQ_CODE && resultCode == ShellActivity.RESULT_SHOW_AD) {
            showAdIfEligible()
        }
    }

    /**
     * Builds the screen in a fixed order. The pager adapter must exist before initTabs, because
     * setupWithViewPager creates the tabs from it and getTabAt is asserted non-null. The spinner
     * adapter must exist before the placeholder device is added, and the toolbar title is read
     * from the adapter.
     */
    private fun initView() {
        rootLayout = findViewById(R.id.coord_root)

        appBarLayout = findViewById(R.id.app_bar)
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout)


        // set cool trendy font
        val trendyTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Orbitron-Regular.ttf")
        val color = resources.getColor(R.color.bgSelectedBlue)
        collapsingToolbarLayout!!.setExpandedTitleColor(color)
        collapsingToolbarLayout!!.setCollapsedTitleTextColor(color)
        collapsingToolbarLayout!!.setExpandedTitleTypeface(trendyTypeFace)
        collapsingToolbarLayout!!.setCollapsedTitleTypeface(trendyTypeFace)

        appBarLayout!!.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, _ ->
        })

        // device selection

        includeDevices = findViewById(R.id.include_devices)

        devicesSpin = includeDevices!!.findViewById(R.id.spin_devices)

        // view pager

        pager = findViewById(R.id.pager_main)

        // Creates the ten pages. Their order defines the FragmentIndices values.
        initPagerAdapter()

        // tab layout

        tabLayout = findViewById(R.id.tab_layout)

        // Runs after the adapter is set, so setupWithViewPager finds all ten pages and every
        // getTabAt call in initTabs has a tab to return.
        initTabs()

        // pager page change listener

        pager.addOnPageChangeListener(pageChangeListener)

        // connect button

        connectBut = includeDevices!!.findViewById(R.id.ib_connect_to)
        // Opens the connect dialog and passes in the selected device, which can be null or the
        // placeholder entry. The dialog later calls back into onConnect, onScan or onPair.
        connectBut!!.setOnClickListener {
            // connect to a device
            val dialog = ConnectDialog.Companion.create()
            if (!dialog.isAdded && !dialog.isVisible()) {
                // Pass the selected device to the ConnectDialog
                val args = Bundle()
                // The dialog receives the device under the same key that the shells and the
                // screencap service use.
                args.putParcelable("key.android.device", selectedDevice)
                dialog.setArguments(args)
                dialog.show(supportFragmentManager)
            }
        }

        // devices spinner

        devicesAdapter = DeviceSpinnerAdapter(this, R.layout.devices_spin_item, connectedDevices)
        devicesSpin!!.setAdapter(devicesAdapter)
        // Any touch on the spinner clears the "new" badge on every device. Returning false lets
        // the spinner still open its dropdown.
        devicesSpin!!.setOnTouchListener { who, evnt ->
            for (d in connectedDevices) {
                d.isNew = false
            }
            devicesAdapter!!.notifyDataSetChanged()

            // return false so we allow processing the touch event further (opening the spinner)
            false
        }
        // Guards the position, stores the chosen device, broadcasts a selection change, pushes the
        // device to every page that implements DeviceSelectedListener, and refreshes the FAB.
        devicesSpin!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Positions outside the list are only logged. selectedDevice keeps its earlier
                // value.
                if (position < connectedDevices.size && position >= 0) {
                    // Only the serial is compared. Choosing the same device again, or another
                    // entry with the same serial, sends no local broadcast, although the
                    // DeviceSelectedListener calls below still run.
                    val lastSelectedDeviceSerial = selectedDevice?.serial
                    selectedDevice = connectedDevices.get(position)

                    // fire a 'DEVICE SELECTED' message so that receivers may update
                    // their views accordingly.
                    // let's fire it only, though, if the serial is different
                    if (lastSelectedDeviceSerial != selectedDevice?.serial) {
                        LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("bugjaeger.action.device.selected"))
                    }

                    // Every page is asked, not just the visible one, so hidden pages also hold the
                    // current device. An exception from one page stops the remaining pages from
                    // being notified.
                    try {
                        // some fragments must know that the selected device changed
                        // iterate through all of them and check if we need to notify them
                        val numFragments = pagerAdapter?.count ?: 0
                        for (i in 0 until numFragments) {
                            val fragment = pagerAdapter?.getItem(i)
                            if (fragment is DeviceSelectedListener) {
                                fragment.onDeviceSelected(selectedDevice)
                            }
                        }
                    } catch (e: Exception) {
                        // ignored: no harm will be done
                    }
                    // Passing the current page rather than the selected position keeps the FAB
                    // tied to the page, not to the device.
                    configureFapButton(pager.currentItem)
                }
                Log.d(TAG, "Selected device $position: $selectedDevice")
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        })
        devicesSpin?.prompt = "Select target device"

        // The spinner starts with the placeholder "No device connected" entry until the first list
        // arrives.
        addDummyIfNoDevices()
        devicesAdapter?.notifyDataSetChanged()

        // toolbar
        this.toolbar = findViewById(R.id.toolbar)
        // At this point the pager is still on page 0, so the first title is the commands page
        // title.
        this.toolbar!!.title = pagerAdapter!!.getPageTitle(pager.currentItem)
        setSupportActionBar(this.toolbar)
        this.toolbar!!.setTitleTextColor(resources.getColor(R.color.bgSelectedBlue))

        // FAB
        fabButton = findViewById(R.id.fab_but)
        // Hidden at start. pageChangeListener or onResume's manual selection of page 0 shows it.
        fabButton!!.hide()
        fabButton!!.setOnClickListener(fabClickListener)
    }

    /**
     * On the files page the file manager gets the back key first. If it returns true, it has
     * handled the key, for example by going up a folder, and the activity stays open.
     */
    public override fun onBackPressed() {
        if (pager.currentItem == FragmentIndices.FILES) {
            val files = pagerAdapter!!.getItem(FragmentIndices.FILES) as FileManagerFragment
            if (files.onBackPressed()) return
        }
        super.onBackPressed()
    }

    /**
     * The quit item is visible only when the preference to run the ADB server in the foreground is
     * on, so the app offers an explicit way to stop it. If the menu is not inflated yet, the item
     * keeps its XML visibility until a later resume.
     */
    private fun configureQuitMenuItem() {
        lifecycleScope.launch(Dispatchers.IO) {
            val prefs = PreferenceProvider.getDefaultSharedPreferences(this@MainActivity)
            val processInTray = prefs.getBoolean(
                getString(R.string.key_start_adb_server_foreground)
                , false
            )

            withContext(Dispatchers.Main) {
                // The preference is read on IO, but the menu is touched only on the main thread.
                menu?.findItem(R.id.action_quit_app)?.isVisible = processInTray
            }
        }
    }

    /**
     * The actions handled by adbServerReceiver. "action.adb.starting" is registered but leads to
     * no action.
     */
    private fun initAdbServiceReceiver() {
        val filter = IntentFilter()

        filter.addAction("action.adb.starting")

        filter.addAction("action.adb.started")
        filter.addAction("action.adb.finished")
        filter.addAction("action.server.state")

        filter.addAction("action.adb.device.connected")
        filter.addAction("action.adb.device.fatal.error")
        filter.addAction("action.adb.device.disconnected")

        filter.addAction("action.fastboot.device.connected")
        filter.addAction("action.fastboot.device.disconnected")

        filter.addAction("eu.dranovo.hackendebug.full.action.FATAL.ERROR")

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, adbServerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Kills a listing that is already running before starting a new one, so only the newest
     * request produces a list. If two requests come close together, the first one's result may
     * never arrive.
     */
    private fun requestDeviceList() {
        Log.d(TAG, "Requesting new device list")
        // stop if already running
        Utils.killServiceIfRunning(this, DeviceListingService::class.java)

        // request device list
        val devlistService = Intent(this, DeviceListingService::class.java)
        // The result comes back as DeviceListingService.ACTION_SENT_DEVICE_LIST to
        // devListReceiver.
        devlistService.action = DeviceListingService.ACTION_GET_DEVICE_LIST
        startService(devlistService)
    }

    /**
     * Asks the ADB server to scan USB again. The menu actions pair this with requestDeviceList so
     * the new scan shows up in the spinner.
     */
    private fun requestRefreshUsbDevices() {
        // request refresh of USB device list
        val refreshUsbService = Intent(this, AdbServerService::class.java)
        refreshUsbService.action = "action.refresh.usb.devices"
        startService(refreshUsbService)
    }

    //-------------------------- ADB ServiceListing Service --------------------------

    // fills the combo with device items
    // this method is called when a new device list is obtained
    private fun fillDeviceList(devicesList: List<AndroidDevice>) {
        // The list is replaced wholesale. A snackbar appears for each incoming device that was not
        // in the old list, and the flag marks that at least one is new. Example: old list
        // [placeholder], new list [A] shows one snackbar for A, and A then replaces the
        // placeholder.
        var connectTheNewDevice = false

        // An empty incoming list produces no snackbar. The placeholder is added back below.
        for (d in devicesList) {
            if (!AndroidDevice.listContainsDevice(connectedDevices, d)) {
                Snackbar.make(
                    rootLayout!!
                    , getString(R.string.device_xserial_connected, d.serial)
                    , Snackbar.LENGTH_SHORT
                )
                    .show()

                connectTheNewDevice = true
            }
        }

        // Clearing also drops fastboot entries that were added by adbServerReceiver.
        connectedDevices.clear()
        connectedDevices.addAll(devicesList)

        Log.d(TAG, "cleared lod device list and added new devices")

        // Runs before notifyDataSetChanged, so the spinner never sees an empty adapter.
        addDummyIfNoDevices()

        devicesAdapter!!.notifyDataSetChanged()

        // selected previous device again if possible
        try {
            // Re-selects the earlier device by equality, using AndroidDevice's equals. The spinner
            // is moved only when it is not already showing that device. Errors are ignored.
            for (i in 0 until connectedDevices.size) {
                val d = connectedDevices.get(i)
                if (d == selectedDevice && devicesSpin?.selectedItem != selectedDevice) {
                    Log.d(TAG, "tstxy_set_selection_fillDevList")
                    devicesSpin!!.setSelection(i)
                    selectedDevice = d
                    break
                }
            }
        } catch (e: Exception) {
            // gracefully do nothing :)
        }

        // Afterwards selectedDevice is whatever the spinner shows. If the list shrank past the old
        // position, the spinner's adjusted position decides, which may be the placeholder.
        val devSel = devicesSpin!!.selectedItemPosition
        if (devSel != AdapterView.INVALID_POSITION && devSel < connectedDevices.size) {
            selectedDevice = connectedDevices.get(devSel)
        }

        // The badge goes on selectedDevice, the spinner's current entry. That is not necessarily
        // the device that triggered the snackbar.
        if (connectTheNewDevice) {
            try {
                if(devicesSpin != null && devicesSpin!!.selectedItem != null) {
                    // Throws if selectedDevice is null. The catch logs the error, and the adapter
                    // is then not refreshed.
                    selectedDevice!!.isNew = true
                    devicesAdapter!!.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    private fun addDummyIfNoDevices() {
        // Add dummy device ("no-device-connected") if there's no device
        if (connectedDevices.size == 0) {
            // The placeholder is recognized elsewhere only by this exact device name: in the
            // adapter's label and in startInteractiveShell. The "offline" state gives it the
            // no-device icon.
            val fake = AndroidDevice()
            fake.device = "No device connected"
            fake.stateStr = "offline"
            connectedDevices.add(fake)
        }
    }

    /**
     * Pages call this to find their target. It can return null or the placeholder entry, so
     * callers must check the name or the state.
     */
    override fun getDevice(): AndroidDevice? {
        return selectedDevice
    }

    /**
     * Opens a progress dialog whose cancel action kills ConnectionService, stops any earlier
     * attempt, and starts a new connect. The dialog closes when connectionReceiver gets
     * ACTION_ADB_CONNECT_RESULT.
     */
    override fun onConnect(ip: String?, port: String?) {
        try {
            // A finishing activity can no longer show the dialog, so the connect is skipped
            // entirely.
            if (isFinishing)
                return

            GlobalProgressDialog.show(supportFragmentManager, getString(R.string.connecting_progress) + "\n" + ip + ":" + port, this@MainActivity,
                { key, _ ->
                    Log.d(TAG, "tst connection cancelled with "+ key)
                    Utils.killServiceIfRunning(this@MainActivity, ConnectionService::class.java) })


            // Only one connection attempt runs at a time. A new connect replaces the previous one.
            Utils.killServiceIfRunning(this, ConnectionService::class.java)

            // now issue a connection
            val devIntent = Intent(this, ConnectionService::class.java)
            devIntent.setPackage(this.packageName)
            devIntent.action = ConnectionService.ACTION_ADB_CONNECT
            devIntent.putExtra(ConnectionService.KEY_IP_ADDRESS, ip)
            devIntent.putExtra(ConnectionService.KEY_PORT, port)
            startService(devIntent)

            Analytics.logAnalyticsEvent(this, "connect_tcpip")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Restarts the scanner with the given port. The progress dialog's cancel code CODE_SCAN_CANCEL
     * makes onCancel kill the scanner, and ACTION_SCAN_COMPLETED closes the dialog.
     */
    override fun onScan(port: String) {
        try {
            Utils.killServiceIfRunning(this, ScannerService::class.java)

            // now issue a scan
            val scanIntent = Intent(this, ScannerService::class.java)
            scanIntent.putExtra(ScannerService.KEY_PORT, port)
            startService(scanIntent)

            Analytics.logAnalyticsEvent(this, "search_started")

            if (!isFinishing)
                // The dialog is skipped while finishing, but the scan has already been started.
                ProgressDialog.show(this, getString(R.string.scanning_progress), CODE_SCAN_CANCEL)
        }
        catch (e: Exception) {
            e.printStackTrace()
            logException(e)

            // On any failure the whole scan is tried again after 1000 ms, with no limit on
            // attempts. Only onDestroy clears a pending retry.
            retryDelayedHandler?.postDelayed({ onScan(port) }, 1000)
        }

    }

    /**
     * Replaces any running connection attempt with a pairing request. The reply comes back as
     * ACTION_ADB_PAIR_RESULT, and cancelling the dialog kills ConnectionService through
     * CODE_CONNECT_CANCEL.
     */
    override fun onPair(pass: String, host: String, port: Int) {
        Utils.killServiceIfRunning(this, ConnectionService::class.java)

        // now issue pairing
        val devIntent = Intent(this, ConnectionService::class.java)
        devIntent.action = ConnectionService.ACTION_ADB_PAIR
        devIntent.putExtra(ConnectionService.KEY_PASS, pass)
        devIntent.putExtra(ConnectionService.KEY_IP_ADDRESS, host)
        // Pairing puts the port as an Int, while onConnect and reconnect put it as a String, so
        // the service has to read the extra with the matching type for each action.
        devIntent.putExtra(ConnectionService.KEY_PORT, port)

        try {
            startService(devIntent)
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
        Analytics.logAnalyticsEvent(this, "pair_started")
        if (!isFinishing)
            // Unlike onConnect, the service is started even while finishing. Only the dialog
            // depends on isFinishing.
            ProgressDialog.show(this, getString(R.string.pairing_progress), CODE_CONNECT_CANCEL)
    }

    /**
     * Called when the fatal-error dialog is dismissed. Closing the activity is the only way
     * forward after exitOnFatalErr.
     */
    override fun onUnderstand() {
        // just quit
        finish()
    }

    /**
     * Maps the progress dialog's code to the service it cancels. Unknown codes do nothing.
     */
    override fun onCancel(cancelCode: Int) {
        if (cancelCode == CODE_CONNECT_CANCEL) {
            val serviceClass = ConnectionService::class.java
            Utils.killServiceIfRunning(this, serviceClass)
        } else if (cancelCode == CODE_SCAN_CANCEL) {
            val serviceClass = ScannerService::class.java
            Utils.killServiceIfRunning(this, serviceClass)
        }
    }

    //-------------------------- ViewPager /.fragment stuff --------------------------

    private fun initPagerAdapter() {
        // The adapter is filled before it is set on the pager. Adding pages in a different order
        // would shift every FragmentIndices constant.
        pagerAdapter = MainPagerAdapter(supportFragmentManager)

        // The labels become page titles. initTabs then clears the tab text, so the titles appear
        // only in the toolbar.
        pagerAdapter!!.addFragment(CommandsFragment(), getString(R.string.section_commands))
        pagerAdapter!!.addFragment(LeanLogcatFragment(), getString(R.string.section_logcat))
        pagerAdapter!!.addFragment(PackageFragment(), getString(R.string.section_packages))
        pagerAdapter!!.addFragment(ProcessFragment(), getString(R.string.section_processes))
        pagerAdapter!!.addFragment(ScreencapFragment(), getString(R.string.section_screencap))
        pagerAdapter!!.addFragment(DeviceFragment(), getString(R.string.section_device))
        pagerAdapter!!.addFragment(FileManagerFragment(), getString(R.string.section_files))
        pagerAdapter!!.addFragment(BackupFragment(), getString(R.string.section_backup))
        pagerAdapter!!.addFragment(FlashingFragment(), getString(R.string.section_flashing))
        pagerAdapter!!.addFragment(RemoteControlFragment(), getString(R.string.section_remote_control))

        // The pager holds all ten pages. Which ones are resumed depends on
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
        pager.adapter = pagerAdapter
    }

    //-------------------------- Tabs stuff --------------------------

    private fun initTabs() {
        // Tabs show icons only. Each tab's text is set to null and its title is kept in its tag.
        // The non-null assertions throw if the adapter has fewer pages than the highest index used
        // here.
        tabLayout!!.setupWithViewPager(pager)

        // setText returns the tab itself, so the chain ends by assigning the tag on that same tab.
        val tab = tabLayout!!.getTabAt(FragmentIndices.COMMANDS)!!
        tab.setIcon(R.drawable.exec_commands).setText(null).tag = (getString(R.string.section_commands))

        val tabLogcat = tabLayout!!.getTabAt(FragmentIndices.LOGCAT)!!
        tabLogcat.setIcon(R.drawable.logcat).setText(null).tag = (getString(R.string.section_logcat))

        val tabPackages = tabLayout!!.getTabAt(FragmentIndices.PAKCAGES)!!
        tabPackages.setIcon(R.drawable.packages_header_item).setText(null).tag = (getString(R.string.section_packages))

        val tabProcesses = tabLayout!!.getTabAt(FragmentIndices.PROCESSES)!!
        tabProcesses.setIcon(R.drawable.process_header_item).setText(null).tag = (getString(R.string.section_processes))

        val tabScrencap = tabLayout!!.getTabAt(FragmentIndices.SCREENCAP)!!
        tabScrencap.setIcon(R.drawable.ic_tab_screencap).setText(null).tag = (getString(R.string.section_screencap))

        val tabDevice = tabLayout!!.getTabAt(FragmentIndices.DEVICE)!!
        tabDevice.setIcon(R.drawable.ic_tab_device).setText(null).tag = (getString(R.string.section_device))

        val tabFiles = tabLayout!!.getTabAt(FragmentIndices.FILES)!!
        tabFiles.setIcon(R.drawable.ic_tab_files).setText(null).tag = (getString(R.string.section_files))

        val tabBackup = tabLayout!!.getTabAt(FragmentIndices.BACKUP)!!
        tabBackup.setIcon(R.drawable.ic_tab_backup).setText(null).tag = (getString(R.string.section_backup))

        val tabFastboot = tabLayout!!.getTabAt(FragmentIndices.FLASHING)!!
        tabFastboot.setIcon(R.drawable.ic_tab_flashing).setText(null).tag = (getString(R.string.section_flashing))

        val tabRemote = tabLayout!!.getTabAt(FragmentIndices.REMOTE)!!
        tabRemote.setIcon(R.drawable.ic_tab_remote).setText(null).tag = (getString(R.string.section_remote_control))
    }

    //-------------------------- Screencap Service --------------------------

    /**
     * launch a specific action with the service
     * @param action ex: the capture button is clicked
     */
    private fun sendRequest(action: String) {

        // The device extra is left out when nothing is selected. The service then receives only
        // the action. The placeholder entry is passed like any other device.
        val screencapIntent = Intent(this, ScreencapService::class.java)
        screencapIntent.setAction(action)
        if (selectedDevice != null) {
            screencapIntent.putExtra("key.android.device", selectedDevice)
        }

        startService(screencapIntent)

    }

    /**
     * These are the three reply actions that connectionReceiver handles.
     */
    private fun registerConnectionReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectionService.ACTION_ADB_CONNECT_RESULT)
        intentFilter.addAction(ScannerService.ACTION_SCAN_COMPLETED)
        intentFilter.addAction(ConnectionService.ACTION_ADB_PAIR_RESULT)
        ContextCompat.registerReceiver(this, connectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Four actions are registered, but screencapReceiver only acts on the start and finish of
     * capturing.
     */
    private fun registerScreencapReceiver() {
        val filter = IntentFilter()
        filter.addAction("eu.dranovo.hackendebug.captured.screenshot")
        filter.addAction("eu.dranovo.hackendebug.screenshot.capture.failed")
        filter.addAction("eu.dranovo.hackendebug.started.capturing.screenshot")
        filter.addAction("eu.dranovo.hackendebug.capture.service.finished")
        ContextCompat.registerReceiver(this, screencapReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent in-process through it arrive. Only the
     * enqueue action is handled.
     */
    private fun registerCommandsReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(DeviceListingService.ACTION_SENT_DEVICE_LIST)
        intentFilter.addAction("eu.dranovo.hackendebug.full.action.command.enqueue")

        LocalBroadcastManager.getInstance(this).registerReceiver(commandsReceiver, intentFilter)
    }

    /**
     * Warns with a toast when a command is queued while connectedDevices is empty.
     */
    private val commandsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "eu.dranovo.hackendebug.full.action.command.enqueue" -> {
                    // After initView the list contains at least the placeholder until
                    // fillDeviceList clears it, so this check is about the raw list size only.
                    if (connectedDevices.size == 0) {
                        Utils.showShortToast(this@MainActivity, getString(R.string.err_no_devices_connected))
                    }
                }
            }
        }
    }

    /**
     * Stops ScreencapService. This is the stop half of the FAB's capture toggle.
     */
    private fun killScreencapServiceService() {
        val intent = Intent(this, ScreencapService::class.java)
        stopService(intent)
    }

    /**
     * A toggle: if ScreencapService is running, the tap stops it. Otherwise it plays the shutter
     * sound when that is enabled and starts a capture for the selected device.
     */
    private fun handleScreencapClick() {
        Log.d(TAG, "Trying to create screenshot")

        // check if ScreencapService is already running. If it is, stop it!
        val screencapRunning = Utils.isServiceRunning(this, ScreencapService::class.java)
        // Running state comes from Utils.isServiceRunning, not from the FAB icon.
        if (screencapRunning) {
            killScreencapServiceService()
        } else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // The sound is on by default when the preference has never been set.
            val soundEnabled = prefs.getBoolean(getString(R.string.key_enable_screencap_sound), true)

            Log.d(TAG, "should play sound:$soundEnabled")
            if (soundEnabled)
                sound.play(MediaActionSound.SHUTTER_CLICK)

            // Capture progress comes back as the started and finished broadcasts that swap the FAB
            // icon.
            sendRequest("eu.dranovo.hackendebug.start.capturing.screenshot")
        }
    }

    // ---------------------------- FileManager special handling ----------------------------

    private fun handleFilesClick() {
        // send the notification to the file manager tab
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(FileManagerFragment.ACTION_SHOW_MKDIR))
    }

    //-------------------------- Backup special handling --------------------------
    private fun handleBackup() {
        // send the notification to the backup tab
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("bugjaeger.action.show.backup.dialog"))
    }

    // ---------------------------- Shell special handling ----------------------------

    private fun startInteractiveShell() {
        // make sure we have a valid device selected
        val dsIdx = devicesSpin!!.selectedItemPosition
        // Syncs selectedDevice with the spinner first, because the spinner may have moved without
        // a selection callback, for example after notifyDataSetChanged.
        if (dsIdx != AdapterView.INVALID_POSITION && dsIdx < connectedDevices.size) {
            selectedDevice = connectedDevices[dsIdx]
        }

        // Rejects a missing device and the placeholder. The message asks the user to connect a
        // device when the list is empty, and to choose one otherwise.
        if (selectedDevice == null || selectedDevice?.device == "No device connected") {
            // register the error message
            val errorMsg = if (connectedDevices.size == 0)
                getString(R.string.cannot_start_shell_connect_device)
            else
                getString(R.string.cannot_start_shell_select_device)

            // The message is shown as a snackbar and the shell is not opened.
            Snackbar.make(rootLayout!!, errorMsg, Snackbar.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, ShellActivity::class.java)
        intent.putExtra("key.android.device", selectedDevice)

        Log.d(TAG, "Starting shell for ${selectedDevice?.serial}")

        // When the shell closes, onActivityResult broadcasts ACTION_STOP for this request code.
        startActivityForResult(intent, SHELL_REQ_CODE)
    }

    /**
     * Same sync as startInteractiveShell, but the entry must have isFastboot set. A missing device
     * and a device that is not in fastboot mode get different toasts.
     */
    private fun startFastbootShell() {
        // make sure we have a valid device selected
        val dsIdx = devicesSpin!!.selectedItemPosition
        if (dsIdx != AdapterView.INVALID_POSITION && dsIdx < connectedDevices.size) {
            selectedDevice = connectedDevices[dsIdx]
        }

        // The message depends only on whether a device is selected.
        if (selectedDevice == null || !selectedDevice!!.isFastboot) {
            // register the error message
            val errorMsg = if (selectedDevice == null)
                getString(R.string.err_no_fastboot_device_selected)
            else
                getString(R.string.err_device_not_in_fastboot_mode)
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(this, FastbootShellActivity::class.java)
        intent.putExtra("key.android.device", selectedDevice)
        // Shares SHELL_REQ_CODE with the ADB shell, so closing it also triggers the queued-command
        // stop broadcast.
        startActivityForResult(intent, SHELL_REQ_CODE)
    }

    //-------------------------- FAB (floating action button) stuff --------------------------

    fun setFabVisible(visible: Boolean) {
        // Hiding happens at once. Showing waits 1500 ms and then fades in over 1000 ms. Each show
        // request cancels the earlier pending one, so calls at 0 ms and 1000 ms lead to a single
        // show at 2500 ms.
        if (!visible) {
            if (fabButton != null && !fabButton!!.isOrWillBeHidden) {
                fabButton?.hide()
            }
        } else {
            // Removes every callback on this handler. Only the FAB show is posted to it.
            showFabDelayedHandler.removeCallbacksAndMessages(null)

            // Alpha is reset to 0 before the fade, so the button fades in even if it was already
            // visible.
            showFabDelayedHandler.postDelayed({
                fabButton?.alpha = 0f
                fabButton?.animate()?.alpha(1f)?.setDuration(1000)?.start()
                // show() is called only if the button is not already shown or being shown, so a
                // second show does not restart its animation.
                if(fabButton?.isOrWillBeShown != true) {
                    fabButton?.show()
                }
            },1500)
        }
    }

    //-------------------------- Firebase Stats --------------------------

    internal fun logFirebaseScreen(screenName:String) {
        // Screens are not logged when the device's Android ID is in Analytics.testDevices, or
        // before analytics has been set up.
        if (firebaseAnalytics != null && !Utils.contains(Utils.getAndroidID(this), Analytics.testDevices)) {
            firebaseAnalytics!!.setCurrentScreen(this@MainActivity, screenName, null)
        }
    }

    // ---------------------------- MENU ----------------------------

    override fun onCreateOptionsMenu(m: Menu): Boolean {
        // Inflates the menu, gives the server item the icon for the last known state, and stores
        // the menu for later visibility changes. Clear-log visibility is worked out only here,
        // from the page that is current at inflation.
        menuInflater.inflate(R.menu.menu_3dots, m)

        restartServerMenu = m.findItem(R.id.action_restart_adb_server)
        // serverOnline may already be set by a state broadcast that came before the menu existed.
        restartServerMenu?.setIcon(if(serverOnline) R.drawable.baseline_check_circle_outline_24_blue else R.drawable.baseline_mobiledata_off_24)
        this.menu = m

        handleManageStorageMenuItem()

        Log.d(TAG, "oncreateoptionsmenu")
        val logcatClearMenu = m.findItem(R.id.action_clear_log)
        // Visible only when the menu is created while the logcat page is current.
        logcatClearMenu?.isVisible = pager.currentItem == FragmentIndices.LOGCAT

        val showDeveloperSettings = m.findItem(R.id.action_show_developer_settings)
        showDeveloperSettings?.let {
            try {
                // The developer-settings item is switched on only from API 30 (R). On older
                // versions it keeps its XML visibility.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.isVisible = true
                }
            }
            catch (e:Exception) {
                // nah
            }
        }

        return super.onCreateOptionsMenu(m)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Sends "logcat -c" to the selected device through CommandProcessingService and clears
            // the local view right away, without waiting for the device.
            R.id.action_clear_log -> {
                // The cast on the next line throws if the logcat page is not a LeanLogcatFragment.
                this.execShellCommand("logcat -c")
                val lf = pagerAdapter?.getItem(FragmentIndices.LOGCAT) as LeanLogcatFragment
                lf.clearLog()
            }
            R.id.action_refresh_device_list -> {
                requestRefreshUsbDevices()
                requestDeviceList()
            }
            // Kills the ADB server and starts it again, then rescans USB and asks for a new device
            // list. The new server's "started" broadcast then triggers the Wi-Fi reconnect.
            R.id.action_restart_adb_server -> {
                Utils.killServiceIfRunning(this, AdbServerService::class.java)
                startService(Intent(this, AdbServerService::class.java))

                requestRefreshUsbDevices()
                requestDeviceList()
            }
            R.id.action_like_share_link -> Utils.share(
                this@MainActivity,
                getString(R.string.like_share_subject),
                getString(R.string.like_share_msg)
            )
            // Stops the ADB server before finishing, because otherwise it can keep running in the
            // tray after the activity is closed.
            R.id.action_quit_app -> {
                stopService(Intent(this, AdbServerService::class.java))
                finish()
            }
            R.id.action_show_developer_settings -> {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    // From Android N the settings open in their own task next to this one when
                    // split screen is active. Before that they open in a new task.
                    intent.flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                    else
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.action_about -> {
                Log.d(TAG, "showing about..")
                val about = AboutDialog()
                if (!about.isAdded && !about.isVisible) {
                    about.show(supportFragmentManager)
                }
            }
            R.id.action_settings -> {
                Log.d(TAG, "showing settings..")
                val prefAct = Intent(this, PrefsActivity::class.java)
                // The request code 9999 has no branch in onActivityResult, so the result is
                // ignored.
                startActivityForResult(prefAct, 9999)
            }
            R.id.action_help -> {
                Log.d(TAG, "showing help dialog")
                val help = HelpDialog()
                if (!help.isAdded && !help.isVisible) {
                    help.show(supportFragmentManager)
                }
            }
            R.id.action_manage_storage_dialog -> showManageStorageExplanation(this@MainActivity)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a one-line command aimed at selectedDevice and starts CommandProcessingService with
     * the ad hoc action. No reply is awaited.
     */
    private fun execShellCommand(cmd: String) {
        // route this command to the service
        val cmdIntent = Intent(this, CommandProcessingService::class.java)
        cmdIntent.action = "eu.dranovo.hackendebug.full.action.adhoc.command"

        val cmdObj = Command()
        // Uses a fixed id, so every clear-log request carries the same command id.
        cmdObj.id = "logcatcmd"
        cmdObj.device = selectedDevice
        cmdObj.shellCommandLines = arrayOf(
            cmd
        )
        cmdIntent.putExtra("key.command", cmdObj)
        startService(cmdIntent)
        // ignore the response - irrelevant to us
    }

    // ---------------------------- Device spinner ----------------------------

    private class DeviceSpinnerAdapter(context: Context, resource: Int, items: List<AndroidDevice>) :
        ArrayAdapter<AndroidDevice>(context, resource, R.id.tv_device, items) {

        /**
         * Draws each device as an icon, a name:serial-state label and an optional "new" badge, for
         * both the closed spinner and the dropdown. It works directly on connectedDevices, and
         * each font and drawable is loaded once per adapter.
         */
        internal var font = Typeface.createFromAsset(getContext().assets, "fonts/Orbitron-Regular.ttf")
        internal var noDeviceDrawable: Drawable
        internal var adbDeviceDrawable: Drawable
        internal var fastbootDeviceDrawable: Drawable

        internal var inflater: LayoutInflater

        /**
         * Each drawable is loaded once here and shared by all rows.
         */
        init {
            noDeviceDrawable = context.resources.getDrawable(R.drawable.ic_phonelink_erase_blue_24dp, null)
            adbDeviceDrawable = context.resources.getDrawable(R.drawable.ic_phone_android_blue_24dp, null)
            fastbootDeviceDrawable = context.resources.getDrawable(R.drawable.ic_flash_on_black_24dp, null)
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * The closed spinner and the dropdown use the same row builder.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getInflatedView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getInflatedView(position, convertView, parent)
        }

        /**
         * Inflates a new row on every call instead of reusing convertView.
         */
        fun getInflatedView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The name falls back step by step. An empty device name becomes the product. A null
            // or empty result becomes the model, then the devpath, then "-". Note that a null
            // device name skips the product and goes straight to the model.
            val v = inflater.inflate(R.layout.devices_spin_item, parent, false)

            val tv = v.findViewById<TextView>(R.id.tv_device)
            tv.typeface = font
            val androidDevice = getItem(position)
            if (androidDevice != null) {
                var name = androidDevice.device
                // Example: device "", product "p1", serial "abc", state "device" gives
                // "p1:abc-device". With device null and model "m1" it gives "m1:abc-device".
                if (name != null && name!!.length == 0) name = androidDevice.product
                if (name == null || name!!.length == 0) name = androidDevice.model
                if (name == null || name!!.length == 0) name = androidDevice.devpath
                if (name == null || name!!.length == 0) name = "-"

                // A null serial or state is written out as "null" by string concatenation.
                name = name + ":" + androidDevice.serial
                name = name + "-" + androidDevice.stateStr

                // The placeholder shows its plain name without the serial and state suffix.
                tv.text = if(androidDevice.device == "No device connected")
                    "No device connected"
                else
                    name

                val ivDir = v.findViewById<ImageView>(R.id.iv_dir)
                var drawable = adbDeviceDrawable
                if (androidDevice.isFastboot) drawable = fastbootDeviceDrawable

                // The offline, unauthorized and unknown states get the no-device icon. Any other
                // state shows the fastboot icon if isFastboot is set, or the ADB icon otherwise.
                ivDir.setImageDrawable(
                    if (androidDevice.stateStr == "offline" || androidDevice.stateStr == "unauthorized" || androidDevice.stateStr == "unknown")
                        noDeviceDrawable
                    else
                        drawable
                )

                // The badge is visible only while isNew is set. A spinner touch clears it.
                val newLabel = v.findViewById<TextView>(R.id.tv_new)!!
                newLabel.visibility = View.GONE
                if (androidDevice.isNew) newLabel.visibility = View.VISIBLE
            }
            return v
        }
    }

    /**
     * Save the info about the last connect so that it may be used for reconnecting
     * upon restarting ADB server
     */
    private fun saveConnectDataForReconnect(ipAddr: String, port: String) {
        // Keeps up to MAX_LAST_CONNECTION_COUNT_TO_SAVE_FOR_RECONNECT targets, with the newest
        // last. Reconnecting to a saved target moves it to the end instead of adding it twice.
        // Example: stored a, b, c in that order; connecting to d gives a, b, c, d, and takeLast(3)
        // keeps b, c, d.
        Log.d(TAG, "saving connect data for reconnecting: $ipAddr:$port")
        // save in app settings for reconnecting if not yet saved
        // note that if it's already saved, the list gets updated

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The edit runs on IO. A failure is only logged, and the stored history stays
                // unchanged.
                dataStore.edit { prefs ->
                    val target = "$ipAddr:$port"
                    // The stored value is a string set, so the order here is whatever order that
                    // set yields.
                    val saved = prefs[KEY_SAVED_IPS_N_PORTS]?.toMutableList() ?: mutableListOf()
                    saved.remove(target)
                    saved.add(target)
                    // Converting to a set also drops any duplicates before the value is written
                    // back.
                    prefs[KEY_SAVED_IPS_N_PORTS] =
                        saved.takeLast(MAX_LAST_CONNECTION_COUNT_TO_SAVE_FOR_RECONNECT).toSet()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Cannot save IP history: $e")
            }
        }
    }

    // ---------------------------- MANAGE STORAGE STUFF ----------------------------

    private fun handleManageStorageMenuItem() {
        // Shows the storage-permission item only when needsManageExternalStoragePermission() says
        // so. It does nothing while the menu is null.
        try {
            val manageStorageItem = menu?.findItem(R.id.action_manage_storage_dialog)
            manageStorageItem?.isVisible = needsManageExternalStoragePermission()
        }
        catch (e:Exception) {
            Log.d(TAG, "cannot check manage storage permission")
        }
    }

    //-------------------------- Reconnect last Wifi connections --------------------------

    private fun handleReconnectLastWifiConnections() {
        // Runs on IO when the ADB server reports it has started. The preference defaults to true,
        // so reconnecting happens unless the user has switched it off.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val prefs = PreferenceProvider.getDefaultSharedPreferences(this@MainActivity)
                // Any exception, including one from reconnectLastWifiConnections, is printed and
                // ends the attempt.
                val shouldTryReconnect = prefs.getBoolean(
                        getString(R.string.key_try_reconnect_last_wifi_targets)
                        , true
                )

                Log.d(TAG, "Should reconnect last connection: $shouldTryReconnect")

                // Reconnects only when the preference allows it. Otherwise the saved targets stay
                // stored but unused.
                if(shouldTryReconnect) {
                    reconnectLastWifiConnections()
                }
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the saved targets once and starts one connect per target. Each target gets a separate
     * ConnectionService start, and KEY_SEND_RESULT is false on every one.
     */
    private suspend fun reconnectLastWifiConnections() {
        // reconnect to each saved IP and port
        val ipsNPorts = dataStore.data.map { prefs ->
            prefs[KEY_SAVED_IPS_N_PORTS] ?: emptySet()
        }.first()

        // With nothing saved, no service is started.
        if(ipsNPorts.isNotEmpty()) {
            for (ipNport in ipsNPorts) {
                // Entries are written as "ip:port" by saveConnectDataForReconnect. Only the first
                // two parts after splitting on ":" are used, each trimmed.
                val parts = ipNport.split(":")

                val devIntent = Intent(this, ConnectionService::class.java)
                devIntent.action = ConnectionService.ACTION_ADB_CONNECT
                devIntent.putExtra(ConnectionService.KEY_IP_ADDRESS, parts[0].trim())
                devIntent.putExtra(ConnectionService.KEY_PORT, parts[1].trim())
                // This flag on the request is the only difference from a user-started connect.
                devIntent.putExtra(ConnectionService.KEY_SEND_RESULT, false)

                Log.d(TAG, "Reconnecting target $ipNport \n")
                startService(devIntent)
            }
        }
    }


    // ---------------------------- Tab helper method ----------------------------

    override fun isSelected(fragment: Fragment): Boolean {
        // Finds the first page whose fragment has the same class name as the given fragment, and
        // reports whether it is the current page. It returns false when no page matches or when an
        // error occurs.
        try {
            val pa = pager.adapter as MainPagerAdapter?
            for (i in 0 until pa!!.count) {
                // Matching by class name means the result depends on the page's type, not on the
                // fragment instance passed in.
                if (pa!!.getItem(i).javaClass.name == fragment.javaClass.name) {
                    // this is the "page": check if it's currently the active one
                    // return if this is the active page
                    return i == pager.currentItem
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    // ---------------------------- AD HELPER ----------------------------

    internal fun loadInterstitialAd() {
    }

    private fun showAdIfEligible() {
    }

    /**
     * A page change asks for an interstitial; it is shown if one is eligible.
     */
    internal fun requestInterstitial(screenName: String) {
        Log.d(TAG, "Interstitial requested on $screenName")
        showAdIfEligible()
    }

    /**
     * Ends the interstitial flow once the ad was dismissed or failed to show.
     */
    internal fun finishInterstitialFlow(adClosed: Boolean) {
        Log.d(TAG, "Interstitial flow finished, closed=$adClosed")
    }

    /**
     * call this method in OnCreate for the first app initialization
     */
    internal fun initAds() {
    }

    override fun onForwardReverse(forwardReverseCommand: String) {
    }

    companion object {
        /**
         * Tag for every log line of this activity.
         */
        internal const val TAG = "HackendebugMainActivity"

        // completed with the first ads initialization status (ensureMobileAdsInitialized)
        internal val mobileAdsInitialized = CompletableDeferred<InitializationStatus>()

        /**
         * DataStore key for the recent Wi-Fi targets, stored as strings of the form "ip:port".
         */
        internal val KEY_SAVED_IPS_N_PORTS = stringSetKey("key.connection.ip.n.port.for.reconnect")
        /**
         * Upper limit on the number of saved reconnect targets. saveConnectDataForReconnect
         * enforces it with takeLast.
         */
        internal const val MAX_LAST_CONNECTION_COUNT_TO_SAVE_FOR_RECONNECT = 3

        /**
         * Name of the private preferences file that holds the last viewed page.
         */
        private const val APP_PREFS = "app.prefs"
        /**
         * Written in onPause and read in onResume. A missing value means page 0.
         */
        private const val KEY_LAST_VIEWED_PAGE = "key.last.viewed.page"

        private const val MAX_FREE_SHOTS = 1

        /**
         * These are passed to ProgressDialog.show and returned through onCancel to pick which
         * service to kill: 499 for connection and pairing, 4666 for scanning.
         */
        private const val CODE_CONNECT_CANCEL = 499
        private const val CODE_SCAN_CANCEL = 4666
        private const val CODE_FLASHING_DISCLAIMER = 8066

        /**
         * Shared by the ADB shell and the fastboot shell, so onActivityResult treats both the same
         * way.
         */
        private const val SHELL_REQ_CODE = 9911
    }
}
