/*
 * Shows details of an ADB-connected device in five cards: status, Android, battery, CPU and
 * display. On resume it registers broadcast receivers, then starts DeviceInfoService with the
 * device taken from the host activity, and the service's reply broadcast fills the cards through
 * showInfo and loadContent. Pull-to-refresh, a manual device selection, or the same device
 * (matched by serial) reconnecting each trigger a new request. A promotional card is shown only
 * after real info for a real device has arrived. The share action joins the card texts into one
 * message.
 */
package eu.dranovo.hackendebug.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.KioskGridPromotion
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.Utils

class DeviceFragment : Fragment() {
    
    /**
     * Set to true only in showInfo, once a real device and a non-empty section have arrived;
     * nothing shown here sets it back to false.
     */
    private var hasLoadedRealDeviceInfo = false
    

    /**
     * The card roots and their text views are assigned in initView, so reading them before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var statusInc: View
    private lateinit var tvStatus: TextView
    
    private lateinit var androidInc: View
    private lateinit var tvAndroid: TextView

    private lateinit var batInc: View
    private lateinit var tvBat: TextView

    private lateinit var cpuInc: View
    private lateinit var tvCpu: TextView

    private lateinit var displayInc: View
    private lateinit var tvDisplay: TextView

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var menu: Menu

    private var kioskGridPromoCard: View? = null

    
    @Volatile private var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * Snapshot of the holder's device, retaken on every requestDeviceInfo call; its serial decides
     * reconnect refreshes and its device field decides whether the promo card may show.
     */
    private var currentDevice: AndroidDevice? = null

    private var filterStr = ""

    private val mtx = Object()
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "activity result = $requestCode")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        
        // If the host does not implement AdbDeviceHolder, the holder stays null and every request
        // is sent without a device extra.
        if (context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHodler")
            
            synchronized (mtx) {
                adbDeviceHolder = context
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        inflater.inflate(R.menu.device_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        
        val v: View = inflater.inflate(R.layout.device_fragment, container, false)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        initView(v)
        return v
    }

    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh)
        // The spinner started here is cleared only in showInfo, so it keeps running if no reply
        // broadcast arrives.
        swipeRefreshLayout.setOnRefreshListener { requestDeviceInfo() }

        statusInc = v.findViewById(R.id.include_status)
        androidInc = v.findViewById(R.id.include_android)
        batInc = v.findViewById(R.id.include_battery)
        cpuInc = v.findViewById(R.id.include_cpu)
        displayInc = v.findViewById(R.id.include_display)

        // Every include has a child with the same tv_content ID, so each lookup is scoped to its
        // own include root.
        tvAndroid = androidInc.findViewById(R.id.tv_content)
        tvBat = batInc.findViewById(R.id.tv_content)
        tvCpu = cpuInc.findViewById(R.id.tv_content)
        tvDisplay = displayInc.findViewById(R.id.tv_content)
        tvStatus = statusInc.findViewById(R.id.tv_content)

        kioskGridPromoCard = v.findViewById(R.id.card_kioskgrid_promo)
        // Records the dismissal first, so the following visibility check can see that
        // shouldShowCard is now false.
        v.findViewById<View>(R.id.but_kioskgrid_dismiss).setOnClickListener {
            KioskGridPromotion.dismissCard(requireContext())
            updateKioskGridPromoVisibility()
        }
        v.findViewById<View>(R.id.but_kioskgrid_learn_more).setOnClickListener {
            // open reports failure by returning false; visibility is recomputed whether or not the
            // open succeeded.
            if (!KioskGridPromotion.open(requireContext())) {
                Snackbar.make(
                    requireView(),
                    getString(R.string.kioskgrid_promo_open_error),
                    Snackbar.LENGTH_LONG
                ).show()
            }
            updateKioskGridPromoVisibility()
        }
        updateKioskGridPromoVisibility()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                share()
            }
        }

        // Share is handled above, but the method still returns the superclass result rather than
        // true.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Unregistration here mirrors the registration in onResume, so the receivers are active
        // only while the fragment is resumed.
        requireContext().unregisterReceiver(receiver)

        unregisterDeviceChangeReceivers()
    }

    override fun onResume() {
        super.onResume()

        // Receivers are registered before the service is started so the reply broadcast cannot
        // arrive while nobody is listening.
        registerDeviceChangeReceivers()

        registerDeviceInfoReceiver()
        requestDeviceInfo()
    }

    /**
     * Turns each (title, value) pair into a title at 1.2x size in the theme text color, followed
     * by the value in the hint color. Example: [("Model","X"),("SDK","33")] gives
     * "Model\nX\n\nSDK\n33". A null view is left untouched, and an empty list clears the text.
     */
    private fun loadContent(tv: TextView?, infoTextItems: ArrayList<Pair<String, String>>) {
        tv ?: return

        val styledText = SpannableStringBuilder()
        try {
            val context = requireContext()

            val textColorTypedValue = TypedValue()
            // The third argument resolves references, so data holds the final color value that the
            // spans use.
            context.theme.resolveAttribute(R.attr.appTextColor, textColorTypedValue, true)
            val primaryTextColor = textColorTypedValue.data

            val hintTextColorTypedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.appHintColor, hintTextColorTypedValue, true)
            val hintTextColor = hintTextColorTypedValue.data

            for ((loopIndex, item) in infoTextItems.withIndex()) {
                val part = SpannableString(item.first)
                part.setSpan(RelativeSizeSpan(1.2f), 0, part.length, 0)
                part.setSpan(ForegroundColorSpan(primaryTextColor), 0, part.length, 0)

                val desc = SpannableString(item.second)
                desc.setSpan(ForegroundColorSpan(hintTextColor), 0, desc.length, 0)

                // Only pairs before the last get a blank-line separator, so the text never ends in
                // trailing newlines.
                val separator = if (loopIndex < infoTextItems.size - 1) "\n\n" else ""
                styledText.append(TextUtils.concat(part, "\n", desc, separator))
            }
        } catch (e : Exception) {
            e.printStackTrace()
            logException(e)
            // fall back to plain text without styling
            styledText.clear()
            for (item in infoTextItems) {
                styledText.append("${item.first}\n${item.second}\n\n")
            }
        }

        tv.text = styledText
    }

    /**
     * Reacts only to the service's info action. Exceptions from showInfo are printed and
     * swallowed, so a bad extra can leave the cards unchanged and the spinner running.
     */
    var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            Log.d(TAG, "Received action $action")

            if (action == "eu.dranovo.hackendebug.full.deviceinfoservice.device.info") {
                try {
                    showInfo(intent)
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private val deviceChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // refresh when the current device connects again
            if (!isVisible) return
            
            val action = intent.action

            Log.d(TAG, "Device change detected $action")

            // device connected, take new device and refresh
            if (action == "action.adb.device.connected")
            {
                val newDevice = adbDeviceHolder?.device

                // Refreshes only when the connecting device has the same non-null serial as the
                // last requested one; a different device connecting is ignored here.
                if (currentDevice != null
                    && newDevice != null
                    && currentDevice!!.serial != null
                    && newDevice.serial != null
                    && currentDevice!!.serial == newDevice.serial) {

                    currentDevice = newDevice

                    if (isVisible) requestDeviceInfo()
                }


            } else if (action == "action.adb.device.disconnected") {
                // nothing to do on disconnect
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so it only receives in-process local broadcasts.
     */
    private val deviceSelectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // if manually selected, refresh
            if (!isVisible) return
            
            requestDeviceInfo()
        }
    }

    private fun showInfo(intent: Intent) {
        
        // Each section arrives as a serialized list of pairs under its own key; a missing key
        // yields null, and the casts are unchecked.
        val statusInfo = intent.getSerializableExtra("key.status.info") as ArrayList<Pair<String, String>>?
        val androidInfo = intent.getSerializableExtra("key.android.info") as ArrayList<Pair<String, String>>?
        val cpuInfo = intent.getSerializableExtra("key.cpu.info") as ArrayList<Pair<String, String>>?
        val batInfo = intent.getSerializableExtra("key.battery.info") as ArrayList<Pair<String, String>>?
        val displayInfo = intent.getSerializableExtra("key.display.info") as ArrayList<Pair<String, String>>?

        // Real device info only if a device is connected and some info arrived
        if (currentDevice?.device != null &&
            currentDevice?.device != "No device connected" &&
            listOf(statusInfo, androidInfo, cpuInfo, batInfo, displayInfo).any { it != null && it.isNotEmpty() }) {
            // Set only when the device name is neither null nor the placeholder text and at least
            // one section is non-empty.
            hasLoadedRealDeviceInfo = true
            updateKioskGridPromoVisibility()
        }

        // Sections are only ever shown here, never hidden, so a missing or empty section keeps its
        // earlier content and visibility.
        if (statusInfo != null && statusInfo.size > 0) {
            statusInc.visibility = View.VISIBLE
            loadContent(tvStatus, statusInfo)
        }

        if (androidInfo != null && androidInfo.size > 0) {
            androidInc.visibility = View.VISIBLE
            loadContent(tvAndroid, androidInfo)
        }

        if (cpuInfo != null && cpuInfo.size > 0) {
            cpuInc.visibility = View.VISIBLE
            loadContent(tvCpu, cpuInfo)
        }

        if (batInfo != null && batInfo.size > 0) {
            batInc.visibility = View.VISIBLE
            loadContent(tvBat, batInfo)
        }

        if (displayInfo != null && displayInfo.size > 0) {
            displayInc.visibility = View.VISIBLE
            loadContent(tvDisplay, displayInfo)
        }

        // Stops the pull-to-refresh spinner once a reply has been processed, even if every section
        // was empty.
        swipeRefreshLayout.isRefreshing = false

        // The service's error text is shown after any content has been applied, whether or not
        // sections arrived.
        val error = intent.getStringExtra("key.error")
        if (error != null) Snackbar.make(requireView(), error, Snackbar.LENGTH_LONG).show()
        updateKioskGridPromoVisibility()
    }


    private fun registerDeviceInfoReceiver() {
        regRec(requireContext(), receiver, IntentFilter("eu.dranovo.hackendebug.full.deviceinfoservice.device.info"))
    }

    /**
     * Connect and disconnect events go through regRec on the context, while device selection comes
     * over the local broadcast manager.
     */
    private fun registerDeviceChangeReceivers() {
        val intentFilter = IntentFilter().apply {
            addAction("action.adb.device.connected")
            addAction("action.adb.device.disconnected")
        }
        regRec(requireContext(), deviceChangeReceiver, intentFilter)
        
        val deviceSelectIntentFilter = IntentFilter("bugjaeger.action.device.selected")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(deviceSelectedReceiver, deviceSelectIntentFilter)
    }

    private fun unregisterDeviceChangeReceivers() {
        context?.unregisterReceiver(deviceChangeReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(deviceSelectedReceiver)
    }

    /**
     * The card needs all three conditions: a real device, real info already loaded, and
     * shouldShowCard returning true. Any exception while checking hides the card.
     */
    private fun updateKioskGridPromoVisibility() {
        try {
            val hasRealDevice = currentDevice?.device != null &&
                    currentDevice?.device != "No device connected"

            kioskGridPromoCard?.let { card ->
                card.visibility = if (hasRealDevice && hasLoadedRealDeviceInfo
                    && KioskGridPromotion.shouldShowCard(requireContext())) View.VISIBLE else View.GONE
            }
        } catch (e: Exception) {
            kioskGridPromoCard?.visibility = View.GONE
        }
    }

    private fun requestDeviceInfo() {
        Log.d(TAG, "requestDeviceInfo")

        val intent = Intent(context, DeviceInfoService::class.java)
        intent.action = "eu.dranovo.hackendebug.full.deviceinfoservice.get.device.info"

        // The device is re-read from the holder on every request; with no holder or no device, no
        // device extra is added.
        currentDevice = adbDeviceHolder?.device
        currentDevice?.let {
            intent.putExtra("key.android.device", it)
        }

        try {
            // A failed service start is logged and swallowed, so a pull-to-refresh spinner is left
            // running.
            requireContext().startService(intent)   
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    /**
     * The empty check and the message both leave out the status card. Cards are joined as header,
     * two newlines, text, then four newlines before the next header. The footer's trimIndent drops
     * the blank first and last lines and the shared 4-space indent, so the footer comes out as
     * "\n\nfooter".
     */
    private fun share() {

        if (tvAndroid.length() == 0 && tvBat.length() == 0 && tvCpu.length() == 0 && tvDisplay.length() == 0) {
            Snackbar.make(requireView(), getString(R.string.share_no_data), Snackbar.LENGTH_LONG).show()
            return
        }

        val msg = (
        getString(R.string.device_android) + "\n\n"
        + tvAndroid.text + "\n\n\n\n"
        + getString(R.string.device_cpu) + "\n\n" + tvCpu.text
        + "\n\n\n\n"
        + getString(R.string.device_battery) + "\n\n"
        + tvBat.text + "\n\n\n\n"
        + getString(R.string.device_display) + "\n\n"
        + tvDisplay.text
        + (("\n\n\n    " + getString(R.string.share_msg_footer_device) + "\n    ").trimIndent())
        )

        Utils.share(context, getString(R.string.share_msg_subject_command), msg)

        // The analytics event is logged only after the share intent has been built, never on the
        // empty-data path.
        Analytics.logAnalyticsEvent(context, "share_devinfo")

    }

    public override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (!menuVisible) {
            filterStr = ""
        }
    }


    companion object {
        private const val TAG = "DeviceFragment"
        private val CREATE_DIALOG_DISMISSED_CODE = 5552
        private val PUSH_REQUEST_CODE = 1265
        private val PUSH_PERMISSION_REQ_CODE = 3456
        private val CONFIRMATION_DIALOG_DISMISSED_CODE = 6668
        private val DOWNLOAD_DIALOG_DISMISSED_CODE = 6669

        const val ACTION_SHOW_MKDIR = "bugjaeger.action.show.mkdir"
    }

}
