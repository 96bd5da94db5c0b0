/*
 * Shows a dialog where the user enters an ADB host and port, and passes the choice to the hosting
 * activity through ConnectDialogListener. The activity can also receive pair, port-forward and
 * scan requests from it. onCreateDialog inflates the binding, wires every button, fills the fields
 * from shared preferences and loads the saved address history from a DataStore into an
 * autocomplete drop-down. While the dialog is resumed, an mDNS resolver can overwrite the fields
 * with a host and port found on the network. Pairing and forwarding run in separate dialogs whose
 * results come back through fragment result listeners. The dismissed flag, kept in the instance
 * state, stops show from adding the fragment twice.
 */
package eu.dranovo.hackendebug.connection

import android.app.Dialog
import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.DialogConnectBinding
import eu.dranovo.hackendebug.prefs.getDataStore
import eu.dranovo.hackendebug.utils.AutocompleteAdapter
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.logException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ConnectDialog : DialogFragment() {

    private var _binding: DialogConnectBinding? = null
    /**
     * Throws if read before onCreateDialog sets _binding, so every view access depends on the
     * dialog having been created.
     */
    private val binding get() = _binding!!

    // Member variables
    private var connectListener: ConnectDialogListener? = null
    /**
     * Holds the IP text written out in onSaveInstanceState and read back in onCreateView, where
     * only element 0 is used.
     */
    private var connectTo: Array<out String?>? = arrayOfNulls(4)
    /**
     * Starts true so the first call to show goes ahead; show sets it to false.
     */
    private var dismissed = true
    private val ipHistory = mutableListOf<String>()
    private lateinit var adapter: AutocompleteAdapter
    private val mdnsSdResolver = MdnsSdResolver()
    /**
     * Runs when the resolver reports a service and overwrites both fields with its address and
     * port; any exception, such as a binding that is already null, is only printed.
     */
    private val onNsdAdbConnectServiceFound: (NsdServiceInfo) -> Unit = {
        try {
            Log.d(TAG, "Fetched connection params from network: $it")
            binding.etIpAddress.setText(it.host?.hostAddress?.toString())
            binding.etPort.setText(it.port.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        // The auto-fetch setting is read on the IO dispatcher and defaults to true, so discovery
        // runs unless the user has turned it off.
        lifecycleScope.launch {
            val autoconnect = withContext(Dispatchers.IO) {
                val defaultPrefs = PreferenceProvider.getDefaultSharedPreferences(requireContext())
                val autoFetchKey = getString(R.string.key_try_autofetch_connection_params)
                defaultPrefs.getBoolean(autoFetchKey, true)
            }

            if (autoconnect) {
                mdnsSdResolver.start(requireContext(), listOf(ConnectionService.ADB_NSD_CONNECTION_SERVICE_TYPE), true, onNsdAdbConnectServiceFound)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Stopping here pairs with the start in onResume, so discovery runs only while the dialog
        // is resumed.
        mdnsSdResolver.stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The IP and port are written only while the view binding exists; otherwise the previous
        // connectTo is saved unchanged.
        _binding?.let {
            connectTo = arrayOf("" + it.etIpAddress.text)
            outState.putString(KEY_PORT, it.etPort.text.toString())
        }
        outState.putStringArray(KEY_CONNECT_TO, connectTo)
        outState.putBoolean(KEY_DISMISSED, dismissed)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The binding exists by now because DialogFragment creates the dialog before the view.
        // Restoring here runs after initViews has called loadPrefs, so saved-state values win over
        // the stored preferences.
        if (savedInstanceState != null) {
            connectTo = savedInstanceState.getStringArray(KEY_CONNECT_TO)
            if (connectTo != null) {
                binding.etIpAddress.setText(connectTo!![0])
            }

            savedInstanceState.getString(KEY_PORT, DEFAULT_PORT)?.let {
                binding.etPort.setText(it)
            }

            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        _binding = DialogConnectBinding.inflate(layoutInflater)

        initViews()

        dialog.run {
            // The no-title feature has to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(binding.root)
            window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            // Pad the content by the soft keyboard height
            window!!.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // With decor fitting turned off, the root gets bottom padding equal to the
                // keyboard inset, e.g. a 700px keyboard gives 700px of padding. The insets are
                // returned unconsumed.
                ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
                    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                    binding.root.setPadding(0, 0, 0, imeInsets.bottom)
                    insets
                }
            }
        }

        return dialog
    }

    private fun initViews() {
        binding.butConnect.setOnClickListener {
            if (getPort().isBlank()) {
                Toast
                        .makeText(requireContext(),
                                getString(R.string.enter_port), Toast.LENGTH_SHORT)
                        .show()

                binding.etPort.setText(DEFAULT_PORT)
                return@setOnClickListener
            }

            // The address and port are stored before the listener is called and the dialog is
            // dismissed, so the next dialog starts with these values.
            savePrefs()
            saveIpToHistoryList()

            if (connectListener != null) {
                connectListener!!.onConnect(getIp(), getPort())
            } else {
                Log.e(TAG, "Connect listener null")
            }

            dismiss()
        }

        binding.butCancel.setOnClickListener {
            dismiss()
            savePrefs()
        }

        binding.butForward.setOnClickListener {
            val forwardDialog = ForwardDialog()

            // If dialog is already open, don't show again
            if (forwardDialog.isAdded || forwardDialog.isVisible) {
                return@setOnClickListener
            }

            Log.d(TAG, "Invoking pair dialog")
            // The listener is tied to this fragment's lifecycle. A missing command arrives as an
            // empty string.
            parentFragmentManager.setFragmentResultListener("key.forward.request", this) {
                _, result ->
                val forwardReverseCommand = result.getString("key.forward.reverse.command") ?: ""
                connectListener?.onForwardReverse(forwardReverseCommand)
            }

            // The forward dialog receives this dialog's own arguments bundle.
            forwardDialog.arguments = arguments
            forwardDialog.show(parentFragmentManager)
        }

        binding.butPair.setOnClickListener {
            savePrefs()
            Log.d(TAG, "but pair tapped")

            val ip = getIp()
            val portStr = binding.etPort.text.toString()
            // A non-numeric port field falls back to 5555 before it is handed to the pair dialog.
            val port = try { portStr.toInt() } catch (e: Exception) { e.printStackTrace(); 5555 }
            val pairDialog = PairDialog.create(ip, port)

            // If dialog is already open, don't show again
            if (pairDialog.isAdded || pairDialog.isVisible) {
                return@setOnClickListener
            }

            Log.d(TAG, "Invoking pair dialog")
            parentFragmentManager.setFragmentResultListener("key.pair.request", this) {
                _, result ->
                val pairIp = result.getString("key.ip")
                val pairPortString = result.getString("key.port") ?: DEFAULT_PORT
                // A missing or non-numeric port from the pair result falls back to DEFAULT_PORT.
                val pairPort =  try { pairPortString.toInt() } catch (e: NumberFormatException) { DEFAULT_PORT.toInt() }
                val pairPass = result.getString("key.pass")
                // The password and IP are required; a result bundle without them throws here.
                connectListener?.onPair(pairPass!!, pairIp!!, pairPort)
            }

            // A successful pairing closes this dialog as well.
            parentFragmentManager.setFragmentResultListener(PairDialog.FRAGMENT_RESULT_PAIR_SUCCEEDED, this) {
                    _, _ ->
                dismiss()
            }

            pairDialog.show(parentFragmentManager)
        }

        binding.butSearch.setOnClickListener {
            savePrefs()

            if (connectListener != null) {
                // The scan uses the validated port, so an invalid field sends DEFAULT_PORT.
                connectListener!!.onScan(getPort())
            } else {
                Log.e(TAG, "Connect listener null")
            }

            dismiss()
        }

        binding.etIpAddress?.setOnFocusChangeListener {
            _, isFocused ->
            if (isFocused && isVisible) binding.etIpAddress?.showDropDown()
        }
        binding.etIpAddress.setOnClickListener { binding.etIpAddress.showDropDown() }

        // Size the drop-down once the layout has been measured
        binding.parentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes this run once, on the first layout pass.
                binding.parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val anchorHeight = binding.etIpAddress.measuredHeight

                // Only apply once the field has a usable measured height
                if (anchorHeight > 10) {
                    // Sets the drop-down height to three field heights, e.g. a 48px field gives
                    // 144px.
                    binding.etIpAddress.dropDownHeight = anchorHeight * 3
                }
            }
        })

        lifecycleScope.launch {
            // Read the saved IPs on the IO dispatcher
            var list: Set<String>? = null
            withContext(Dispatchers.IO) {
                // first() takes the current stored snapshot and ends the flow. A missing key gives
                // an empty set.
                list = requireContext().getDataStore().data.map {
                        preferences ->
                    preferences[KEY_SAVED_IPS] ?: mutableSetOf()
                }.first()
            }

            // Initialize the view with values from the main thread
            withContext(Dispatchers.Main) {
                list?.let {
                    // The adapter shares ipHistory, so edits to that list appear in the drop-down
                    // after notifyDataSetChanged.
                    ipHistory.clear()
                    ipHistory.addAll(it)

                    val adapter = AutocompleteAdapter(
                        requireContext(),
                        -1,
                        ipHistory,
                        { suggestion ->
                            binding.etIpAddress.dismissDropDown()
                            binding.etIpAddress.setText(suggestion)
                        },
                        { itemToRemove ->
                            ipHistory.remove(itemToRemove)
                            // Writes the whole list back, replacing the stored set, so the removal
                            // persists.
                            saveIpsToHistoryList()
                            this@ConnectDialog.adapter.notifyDataSetChanged()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                binding.etIpAddress.refreshAutoCompleteResults()
                            }
                        }
                    )
                    binding.etIpAddress.setAdapter(adapter)
                    // Saved in the lateinit field so the remove callback above can reach the
                    // adapter.
                    this@ConnectDialog.adapter = adapter
                }
            }
        }

        // Fills the fields with the last saved address and port, or the defaults when nothing is
        // stored.
        loadPrefs()
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            // A show call made while the dialog counts as showing is ignored.
            if (!dismissed) return

            dismissed = false
            val ft = fragmentManager.beginTransaction()
            // Any fragment already added under the class-name tag is removed in the same
            // transaction, so only one instance stays attached.
            val prevFragment = fragmentManager.findFragmentByTag(this::class.java!!.getName())
            if (prevFragment != null) {
                ft.remove(prevFragment)
            }

            ft.add(this, javaClass.getName())
            ft.commit()
        } catch (e: Exception) {
            // Failures, such as committing after state is saved, are logged and not rethrown.
            logException(e)
        }
    }

    override fun onAttach(context : Context) {
        super.onAttach(context)
        // If the context does not implement the interface, connectListener stays null and the
        // buttons log an error instead of calling back.
        try { connectListener = context as ConnectDialogListener }
        catch (e : ClassCastException) { Log.e(TAG, "Activity did not implement CancelListener") }
    }

    private fun getIp() = binding.etIpAddress.text.toString()

    /**
     * Returns the field as a number string when it parses and lies in 1..65535. Otherwise it
     * returns DEFAULT_PORT, e.g. "70000" or "abc" both give "5555".
     */
    private fun getPort(): String {
        try {
            val port = binding.etPort.text.toString().toInt()
            if (port in 1..65535) {
                return "" + port
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return DEFAULT_PORT
    }

    private fun savePrefs() {
        val port = getPort()

        val prefs = requireContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE)
        // The address is stored as typed, but the port is stored only after validation by getPort.
        prefs.edit()
                .putString("addressView0", "" + binding.etIpAddress.text)
                .putString("etPort", port)
                .apply()
    }

    /**
     * Replaces the stored set with the in-memory ipHistory; the write runs in a coroutine and
     * errors are only logged.
     */
    internal fun saveIpsToHistoryList() {
        lifecycleScope.launch {
            try {
                val context = requireContext()
                context.getDataStore().edit {
                        preferences ->
                    preferences[KEY_SAVED_IPS] = ipHistory.toSet()
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Cannot save IP history: $e")
            }
        }
    }

    private fun saveIpToHistoryList() {
        val input = binding.etIpAddress.text?.toString()
        // Blank or whitespace-only input is not added to the history.
        if (input == null || input.trim().isBlank()) {
            return
        }

        lifecycleScope.launch {
            try {
                val context = requireContext()
                context.getDataStore().edit {
                        preferences ->
                    var list = preferences[KEY_SAVED_IPS] ?: mutableSetOf()
                    list = list.toMutableSet()
                    // The stored value is a set, so adding an address already saved leaves it
                    // unchanged. The in-memory ipHistory is not updated here.
                    list.add(input)
                    preferences[KEY_SAVED_IPS] = list
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Cannot save IP history: $e")
            }
        }
    }

    private fun loadPrefs() {
        val sharedPreferences =
                requireContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE)

        binding.etIpAddress.setText(sharedPreferences.getString("addressView0", "192.168.0.1"))
        binding.etPort.setText(sharedPreferences.getString("etPort", DEFAULT_PORT))
    }

    /**
     * Must be implemented by the context the dialog attaches to; every user action that leaves the
     * dialog reports through it.
     */
    interface ConnectDialogListener {
        /* Callback on connect dialog completed */
        fun onConnect(ip: String?, port: String?)

        fun onPair(pass: String, host: String, port: Int)

        fun onForwardReverse(forwardReverseCommand: String)

        fun onScan(port: String)
    }

    companion object {
        const val KEY_PORT = "key.port"
        const val KEY_CONNECT_PREFS = "connect_prefs"
        const val DEFAULT_PORT = "5555"
        private const val TAG = "ConnectDialog"

        const val KEY_CONNECT_TO = "ConfirmationDialog.key.package"
        const val KEY_DISMISSED = "ConfirmationDialog.key.dismissed"

        /**
         * DataStore string-set key used when loading the history, adding one address and replacing
         * the whole set.
         */
        val KEY_SAVED_IPS = stringSetKey("key.connect.saved.ips")

        fun create(): ConnectDialog {
            return ConnectDialog()
        }
    }
}
