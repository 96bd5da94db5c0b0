/*
 * Shows a dialog for pairing with wireless ADB from an IP address, port and pairing code, then
 * calls JaegerAdbPairer off the main thread. If a connection service has been discovered, it also
 * connects right away. While the dialog is resumed, two MdnsSdResolver instances look for pairing
 * and connection services: the first fills the input fields, and the second stores
 * connectServiceInfo for pair(). A broadcast receiver takes values back from
 * PairNotificationService. The dialog starts that service on pause unless it is being removed, and
 * stops it on resume. Outcomes reach the parent as fragment results under
 * KEY_PAIR_N_CONNECT_FINISHED or FRAGMENT_RESULT_PAIR_SUCCEEDED.
 */
package eu.dranovo.hackendebug.connection

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.DialogPairBinding
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.isValidIpAddress
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.needsNotificationPermission
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.showNotificationPermissionRationale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairDialog : DialogFragment() {
    /**
     * Stays null until create() or a discovered pairing service sets it; init() shows a fixed
     * default address in its place.
     */
    private var ip: String? = null
    /**
     * Ensures the notification permission is requested at most once per instance. It is not saved
     * in onSaveInstanceState, so a recreated dialog may ask again.
     */
    private var permissionRequested = false
    /**
     * Holds the handler of the latest pending service-start retry so onResume can cancel it.
     */
    private var retryHandler: Handler? = null

    /**
     * Set by create(), by a discovered pairing service and by the notification receiver. It is
     * saved and restored together with ip.
     */
    private var port = 5555
    /**
     * Gate for show(). Only a true value lets show() add the fragment, and show() then flips it to
     * false; it survives recreation through the saved state.
     */
    private var dismissed = true

    /**
     * Inflated in onCreateDialog before init(). The discovery callbacks and the receiver write to
     * its views, so they must not fire before it exists.
     */
    lateinit var binding: DialogPairBinding

    /**
     * Finds the ADB connection service; each hit lands in onNsdAdbConnectServiceFound.
     */
    val connectResolver: MdnsSdResolver = MdnsSdResolver()
    private val mdnsSdResolver: MdnsSdResolver = MdnsSdResolver()
    /**
     * Holds the latest discovered connection service, since each discovery overwrites the previous
     * one. A null value makes pair() report pairing success without attempting a connection.
     */
    var connectServiceInfo : NsdServiceInfo? = null

    companion object {
        private const val TAG = "PairDialog"
        const val KEY_DISMISSED = "ConfirmationDialog.key.dismissed"
        const val FRAGMENT_RESULT_PAIR_SUCCEEDED = "fragment_result_pair_succeeded"
        /**
         * Notification ID for the pairing service.
         */
        const val PAIR_NOTIFICATION_ID = 12345

        /**
         * Sets ip and port directly on the new instance rather than through arguments, so they
         * outlive recreation only through onSaveInstanceState.
         */
        fun create(host: String, port: Int) = PairDialog().apply {
            this.ip = host
            this.port = port
        }
    }

    /**
     * Copies the discovered host and port into both the fields and the views. If the host is null,
     * ip becomes null and the address field is cleared. Any exception is printed and swallowed,
     * which leaves whatever values were set before it.
     */
    private val onNsdAdbPairServiceFound: (NsdServiceInfo) -> Unit = { serviceInfo ->
        try {
            Log.d(TAG, "Fetched pairing params from network: ${serviceInfo.port}")

            this.ip = serviceInfo.host?.hostAddress
            binding.etIpAddress.setText(serviceInfo.host?.hostAddress)
            this.port = serviceInfo.port
            binding.etPort.setText(serviceInfo.port.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    val onNsdAdbConnectServiceFound: (NsdServiceInfo) -> Unit = { serviceInfo ->
        try {
            Log.d(TAG, "Found connection service: $serviceInfo")
            connectServiceInfo = serviceInfo
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Registered as a property initializer, so the registration happens during construction,
     * before the fragment is created, as the activity result API requires. A denied permission
     * only shows a rationale.
     */
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                showNotificationPermissionRationale(requireContext())
            }
        }


    /**
     * Registered in onResume and unregistered in onPause, so replies from the notification are
     * handled only while the dialog is resumed.
     */
    private val notificationInputReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(TAG, "Received reply from notification")
                if (intent == null) return
                when (intent.action) {
                    "eu.dranovo.bugjaeger.ACTION_PAIRING_DATA_FROM_NOTIFICATION" -> {
                        // Success is decided by a case-insensitive substring match. For example,
                        // "Successfully paired" or "Connected to device" dismisses the dialog,
                        // while anything else, including a missing extra, only shows a failure
                        // toast.
                        val pairingResult = intent.getStringExtra("key.pairing.result")
                        Log.d(TAG, "Received pairing result from notification: $pairingResult")

                        // If pairing was successful, show success message and dismiss the dialog
                        if(pairingResult != null &&
                            (pairingResult.contains("Success", ignoreCase = true) ||
                            pairingResult.contains("Connected", ignoreCase = true))){
                            Toast.makeText(requireContext(), "Pairing successful: $pairingResult", Toast.LENGTH_LONG).show()

                            val result = Bundle().apply {
                                putString("key.pairing.result", pairingResult)
                            }
                            // Uses the same key that pair() uses after a successful connect, and
                            // attaches the result text to the bundle.
                            setFragmentResult(QrCodePairingDialog.KEY_PAIR_N_CONNECT_FINISHED, result)
                            dismiss()
                        }else{
                            Toast.makeText(requireContext(), "Pairing failed: $pairingResult", Toast.LENGTH_LONG).show()
                        }
                    }
                    "eu.dranovo.bugjaeger.ACTION_STOPPED_PAIRING_NOTIFICATION" -> {
                        // Handle stopped pairing notification
                        val pairingIp = intent.getStringExtra("key.pairing.ip")
                        // Each extra is applied only if present, so fields the notification did
                        // not send keep their current values.
                        if(pairingIp != null) {
                            ip = pairingIp
                            binding.etIpAddress.setText(pairingIp)
                        }
                        val pairingPort = intent.getStringExtra("key.pairing.port")
                        var parsedPort = 0
                        if(pairingPort != null) {
                            try{
                                // For a non-numeric value such as "abc", the catch block keeps the
                                // current port. The field still receives the raw text, so the view
                                // and the port field can differ.
                                parsedPort = pairingPort.toInt()
                            }catch(e: Exception){
                                parsedPort = port
                            }
                            port = parsedPort
                            binding.etPort.setText(pairingPort)
                        }
                        val pairingCode = intent.getStringExtra("key.pairing.code")
                        if(pairingCode != null) {
                            binding.etCode.setText(pairingCode)
                        }
                    }
                }
            }
        }

    /**
     * Wires the views. It must run after binding is inflated, which is why onCreateDialog calls
     * it.
     */
    private fun init() {
        binding.etIpAddress.setText(ip ?: "192.168.0.1")


        initInstructionsText()

        binding.butPair.setOnClickListener {
            pair()
        }

        binding.butQrCode.setOnClickListener {
            Log.d(TAG, "showing QrCodeDialog")
            val fragment = QrCodePairingDialog()

            // The listener is tied to this dialog's lifecycle. When the QR dialog reports
            // KEY_PAIR_N_CONNECT_FINISHED, this dialog closes as well. Registering again on a
            // later click replaces the earlier listener for that key.
            parentFragmentManager.setFragmentResultListener(
                QrCodePairingDialog.KEY_PAIR_N_CONNECT_FINISHED,
                this@PairDialog){ requestKey, bundle ->
                dismiss()
            }

            if(!fragment.isAdded && !fragment.isVisible) {
                fragment.show(parentFragmentManager)
            }
        }

        // Pressing Done on the keyboard in the code field runs the same validation and pairing as
        // the button. Returning true consumes the action.
        binding.etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                pair()
                true
            } else {
                false
            }
        }



    }

    /**
     * Appends a help icon to the instruction text and makes the whole text open a help URL. Any
     * failure falls back to plain text.
     */
    private fun initInstructionsText() {
        try {
            val baseText =
                getString(R.string.pair_instruction_path)
            val builder = SpannableStringBuilder(baseText)

            // NBSP to keep help icon attached to right edge of text...
            builder.append("\u00A0(?)")

            // The appended text has 4 characters (NBSP, "(", "?", ")"), so these indices cover
            // only the "?". For example, a 20-character base text gives a length of 24 and a span
            // of [22, 23), which leaves the parentheses around the icon.
            val start = builder.length - 2
            val end = builder.length - 1

            val drawable =
                ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_help)

            if (drawable != null) {
                // mutate() keeps the tint below from changing the shared state of other uses of
                // the same drawable.
                val drawableMutated = drawable.mutate()
                val wrapped = DrawableCompat.wrap(drawableMutated)

                // The icon size is 1.3 times the text size in pixels; for example, 40 px text
                // gives a 52 px square icon.
                val iconSz = (binding.tvInstructions.textSize * 1.3f).toInt()
                wrapped.setBounds(0, 0, iconSz, iconSz)

                // Try to get colorPrimary attribute dynamically

                val colorPrimaryTypedValue = TypedValue()

                val color: Int
                // resolveRefs is true, so a referenced color resolves to its final value. If the
                // theme lacks colorPrimary, the platform light blue is used.
                if (binding.root.context.theme.resolveAttribute(
                        R.attr.colorPrimary,
                        colorPrimaryTypedValue,
                        true
                    )
                ) {
                    // If the attribute exists, use its value
                    Log.d(TAG, "Found color: ${colorPrimaryTypedValue.data}")
                    color = colorPrimaryTypedValue.data
                } else {
                    // If the attribute doesn't exist, fall back to a hardcoded color
                    color = ContextCompat.getColor(requireContext(), android.R.color.holo_blue_light)
                }


                DrawableCompat.setTint(wrapped, color)

                val span = ImageSpan(wrapped, ImageSpan.ALIGN_BOTTOM)
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            binding.tvInstructions.text = builder

            binding.tvInstructions.setOnClickListener {
                try {
                    val url =
                        getString(R.string.url_adb_wireless_help)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Checks that some activity can handle the VIEW intent before starting it, so
                    // no ActivityNotFoundException is thrown. If none can, the user gets a toast.
                    if (intent.resolveActivity(requireContext().packageManager) != null) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(requireContext(), "No browser found", Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
            // Drops the NBSP and the icon. If the failure happened before the click listener was
            // set, the text is also not clickable.
            binding.tvInstructions.text =
                getString(R.string.pair_instruction_path)+" (?)"
        }
    }



    /**
     * Checks the address, the port and the code in that order. Each failed check shows a toast and
     * returns with the button still enabled.
     */
    private fun pair() {
        val pairingAddress = binding.etIpAddress.text.toString()
        val pairingPort = binding.etPort.text.toString()
        val pairingCode = binding.etCode.text.toString()

        // Validate IP address
        if (!isValidIpAddress(pairingAddress)) {
            Toast.makeText(requireContext(), getString(R.string.enter_valid_ip), Toast.LENGTH_SHORT).show()
            return
        }

        // Validate port
        var parsedPort: Int
        try {
            parsedPort = pairingPort.toInt()

            // Accepts only 1 to 65535. An out-of-range value is rethrown as NumberFormatException
            // so it shares the reset path; for example, "70000" shows a toast and resets the field
            // to 5555.
            if (parsedPort <= 0 || parsedPort > 65535) {
                throw NumberFormatException()
            }

        } catch (e: NumberFormatException) {
            Toast.makeText(requireContext(), getString(R.string.enter_port), Toast.LENGTH_SHORT).show()
            binding.etPort.setText("5555")
            return
        }

        // Validate code
        if (pairingCode.isBlank()) {
            Toast.makeText(requireContext(), requireContext().getString(
                R.string.pair_err_enter_pairing_code
            ), Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled to block a second concurrent attempt. Only a pairing failure enables it again;
        // every success path dismisses the dialog.
        binding.butPair.isEnabled = false

        Toast.makeText(requireContext(), "Pairing...", Toast.LENGTH_SHORT).show()

        // Runs in the fragment's lifecycleScope, so destroying the fragment cancels the work. UI
        // calls switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val pairer = JaegerAdbPairer(requireContext())
            try {
                val pairResult: String = pairer.pair(pairingAddress, parsedPort, pairingCode)
                withContext(Dispatchers.Main) {
                    // The pair result text is shown as is, without the substring check the
                    // notification receiver applies.
                    Utils.showLongToast(requireContext(), pairResult)
                }

                // Connect right away if the connection service was discovered
                val serviceInfo = connectServiceInfo
                if (serviceInfo != null) {
                    try {
                        // Connects with the same pairer instance that just paired.
                        val connectResult: String = pairer.connect(serviceInfo)
                        withContext(Dispatchers.Main) {
                            Utils.showLongToast(requireContext(), "Connection successful: ${connectResult}")

                            val bundle = Bundle()
                            setFragmentResult(QrCodePairingDialog.KEY_PAIR_N_CONNECT_FINISHED, bundle)
                            dismiss()
                        }
                    } catch (connectException: Exception) {
                        withContext(Dispatchers.Main) {
                            // A failed connect still counts as a completed pairing, so the parent
                            // receives FRAGMENT_RESULT_PAIR_SUCCEEDED instead of the connect key.
                            Utils.showLongToast(requireContext(), "Pairing OK, but connect failed: ${connectException.message}")

                            setFragmentResult(
                                FRAGMENT_RESULT_PAIR_SUCCEEDED,
                                Bundle())

                            dismiss()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        setFragmentResult(
                            FRAGMENT_RESULT_PAIR_SUCCEEDED,
                            Bundle())

                        dismiss()
                    }
                }
            } catch (pairException: Exception) {
                withContext(Dispatchers.Main) {
                    Utils.showLongToast(requireContext(), "Pairing failed: ${pairException.message}")
                    binding.butPair.isEnabled = true
                }
            }
        }
    }


    /**
     * Starts the notification service with the current field text, unvalidated, and omits blank
     * fields. On failure, it schedules itself again every 3000 ms on the main looper until a start
     * succeeds or onResume removes the pending callbacks.
     */
    private fun startPairNotificationService() {
        try {
            val context = requireContext()
            Intent(context, PairNotificationService::class.java).also {
                it.action = "eu.dranovo.bugjaeger.ACTION_START_PAIRING_NOTIFICATION"

                val validOrEmptyEditTextIp = binding.etIpAddress.text?.toString() ?: ""
                if(validOrEmptyEditTextIp.isNotBlank()){
                    it.putExtra("key.pairing.ip", validOrEmptyEditTextIp)
                }

                val validOrEmptyEditTextPort = binding.etPort.text?.toString() ?: ""
                if(validOrEmptyEditTextPort.isNotBlank()){
                    it.putExtra("key.pairing.port", validOrEmptyEditTextPort)
                }

                val validOrEmptyEditTextCode = binding.etCode.text?.toString() ?: ""
                if(validOrEmptyEditTextCode.isNotBlank()){
                    it.putExtra("key.pairing.code", validOrEmptyEditTextCode)
                }

                Log.d("PairDialog", "tst xy values passed from pair dialog ip=${validOrEmptyEditTextIp} | port=${validOrEmptyEditTextPort}")

                context.startService(it)
            }
        }  catch (e: Exception){
            e.printStackTrace()
            logException(e)
            // Retry after delay
            try {
                val handler = Handler(requireContext().mainLooper)
                // Each retry overwrites this reference, but all retries share the main looper.
                // removeCallbacksAndMessages(null) on the newest handler therefore clears only the
                // callbacks posted through that handler.
                retryHandler = handler
                handler.postDelayed({
                    startPairNotificationService()
                }, 3000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stops the notification by sending a stop action through startService to the same service,
     * instead of calling stopService.
     */
    private fun stopPairNotificationService() {
        try {
            val context = requireContext()
            Intent(context, PairNotificationService::class.java).also {
                it.action = "eu.dranovo.bugjaeger.ACTION_STOP_PAIRING_NOTIFICATION"
                context.startService(it)
            }
        }  catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Builds a plain Dialog around the inflated layout. init() runs before setContentView, so the
     * views are already wired when shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        binding = DialogPairBinding.inflate(layoutInflater)
        val view = binding.root

        init()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        // Window layout is set after setContentView so the dialog wraps its content instead of
        // using the default size.
        dialog.window!!
            .setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        // Keeps the keyboard hidden when the dialog opens, even though it has text fields.
        dialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Restores the values written by onSaveInstanceState. A missing port key would yield 0.
        savedInstanceState?.let {
            port = it.getInt("port")
            ip = it.getString("ip")
            dismissed = it.getBoolean(KEY_DISMISSED)
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        // Don't show the notification if the fragment is being removed or the activity is finishing.
        val isFinishing = this.isRemoving || requireActivity().isFinishing
        if (!isFinishing) {
            val context = requireContext()
            if (needsNotificationPermission(context)) {
                Log.w(TAG, "Notification permission not granted. Cannot start PairNotificationService.")
                Toast.makeText(requireContext(), getString(R.string.pair_err_missing_notification_permission), Toast.LENGTH_LONG).show()
            } else {
                startPairNotificationService()
            }
        }

        // Balances the registration in onResume. Unregistering a receiver that is not registered
        // would throw IllegalArgumentException.
        requireContext().unregisterReceiver(notificationInputReceiver)

        // Both resolvers are stopped off the main thread. lifecycleScope is still active at pause,
        // so the stop runs.
        lifecycleScope.launch(Dispatchers.IO) {
            mdnsSdResolver.stop()
            connectResolver.stop()
        }
    }

    /**
     * Both resolvers depend on the autofetch preference, which defaults to true; each runs in its
     * own child coroutine.
     */
    override fun onResume() {
        // Registers the receiver before discovery starts, so notification replies arrive as soon
        // as the dialog is visible again.
        super.onResume()

        val intentFilter = IntentFilter().apply {
            addAction("eu.dranovo.bugjaeger.ACTION_STOPPED_PAIRING_NOTIFICATION")
            addAction("eu.dranovo.bugjaeger.ACTION_PAIRING_DATA_FROM_NOTIFICATION")
        }
        requireContext().regRec(notificationInputReceiver, intentFilter)

        // Check preference before starting NSD
        lifecycleScope.launch {
            // A missing preference counts as true, so discovery runs unless the user turned it
            // off.
            val shouldAutoFetchInfo = withContext(Dispatchers.IO) {
                // Read SharedPreferences off the Main thread
                PreferenceProvider.getDefaultSharedPreferences(requireContext())
                    .getBoolean(getString(R.string.key_try_autofetch_pairing_info), true) // Default is true
            }
            Log.d(TAG, "Should autofetch pairing info=${shouldAutoFetchInfo}")

            if (shouldAutoFetchInfo) {
                // The pairing resolver fills the address and port fields, while the connection
                // resolver only records the service for pair().
                launch { mdnsSdResolver.start(requireContext(), listOf(MdnsSdResolver.ADB_NSD_PAIRING_SERVICE_TYPE), true, onNsdAdbPairServiceFound) }
                launch {
                    connectResolver.start(requireContext(), listOf(MdnsSdResolver.ADB_NSD_CONNECTION_SERVICE_TYPE), true, onNsdAdbConnectServiceFound)
                }
            }

        }

        val context = requireContext()

        // The flag is set before launching the request, because the permission dialog itself
        // pauses and resumes this fragment.
        if (!permissionRequested) {
            if (needsNotificationPermission(context)) {
                Log.d(TAG, "Notification permission not granted. Requesting...")
                permissionRequested = true // Prevent repeated requests
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The pairing notification is only needed while the dialog is not visible
        retryHandler?.removeCallbacksAndMessages(null)
        // Pending retries are removed before the stop, so a delayed start cannot post the
        // notification again after this stop.
        stopPairNotificationService()
    }

    /**
     * Uses the keys that onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("port", port)
        outState.putString("ip", ip)
        outState.putBoolean(KEY_DISMISSED, dismissed)
    }

    /**
     * Returns without effect while dismissed is false. Any fragment already under the class-name
     * tag is removed in the same transaction before this one is added. commit() is asynchronous,
     * and if it throws, for example after the state has been saved, the error is logged.
     */
    fun show(fragmentManager: FragmentManager) {
        try {
            if (!dismissed) return
            dismissed = false

            Log.e(TAG, "showing PairDialog")

            val ft = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }

            ft.add(this, javaClass.name)

            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }
}
