/*
 * Shows a dialog with a QR code that carries an ADB wireless pairing payload, built from a fixed
 * name and a freshly generated six-digit numeric code. While the dialog is resumed, two resolvers
 * watch for the ADB pairing and connection service types. A pairing service that is found goes to
 * handlePairService on the IO dispatcher, and a connection service that is found is stored in
 * connectServiceInfo. Both resolvers are stopped on pause. The dismissed flag is kept across
 * instance state and guards show, so the dialog is added only once until onDismiss resets it.
 */
package eu.dranovo.hackendebug.connection

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.connection.thirdparty.QrCodeGenerator
import eu.dranovo.hackendebug.databinding.DialogQrCodePairingBinding
import eu.dranovo.hackendebug.utils.logException

import java.security.SecureRandom

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QrCodePairingDialog: DialogFragment() {
    private var _binding: DialogQrCodePairingBinding? = null
    /**
     * True while the dialog is not showing; show sets it false and onDismiss sets it back, so
     * repeated show calls while visible do nothing.
     */
    private var dismissed = true

    private val pairResolver = MdnsSdResolver()
    private val connectResolver = MdnsSdResolver()

    private lateinit var mdnsTimeoutHandler: Handler

    private val MDNS_TIMEOUT_SEC = 30

    /**
     * Volatile because it is written on the main thread in initViews, while the dialog itself is
     * passed to handlePairService running on the IO dispatcher.
     */
    @Volatile
    lateinit var pass: String
    /**
     * Set by the connection-service callback; stays null until such a service is found.
     */
    var connectServiceInfo: NsdServiceInfo? = null

    /**
     * Appends size digits, each 0 to 9, so size 6 can give "042917"; leading zeros survive because
     * the result is a string.
     */
    private fun createPairingCode(size: Int): String {
        val rand = SecureRandom()
        var code: String = ""
        for (i in 1..size) code += rand.nextInt(10)
        return code
    }

    private fun generateQrCode(name: String, pass: String): Bitmap {
        // ADB wireless pairing QR payload
        val qrCode = "WIFI:T:ADB;S:$name;P:$pass;;"
        Log.d(TAG, "Generated qrcode for $name")

        // The bitmap side length comes from the qrcode_size dimension resource, in pixels.
        return QrCodeGenerator.encodeQrCode(qrCode,
            requireContext().resources.getDimensionPixelSize(R.dimen.qrcode_size)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to the main looper; onDestroy removes every pending callback and message on it.
        mdnsTimeoutHandler = Handler(requireContext().mainLooper)
    }

    private fun initViews() {
        val qrCodeName = "bugjaeger_ps"
        // A new code is made each time the dialog is created, so the QR image and pass always
        // match.
        pass = createPairingCode(PAIRING_CODE_LENGTH)
        binding.ivQrCode.setImageBitmap(generateQrCode(qrCodeName, pass))

        binding.butClose.setOnClickListener {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // Restores dismissed after recreation so the show guard keeps its state.
        savedInstanceState?.let {
            dismissed = it.getBoolean(DISMISSED)
        }
        // Must be inflated before initViews, which reaches the views through the non-null binding
        // accessor.
        _binding = DialogQrCodePairingBinding.inflate(this.layoutInflater)
        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(binding.root)
        }
        initViews()
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        mdnsTimeoutHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the view is not held after destruction; using binding after this throws.
        _binding = null
        Log.d(TAG, "onDestroyView")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissed = true
    }

    /**
     * Launched in lifecycleScope, so the pairing work is cancelled if the dialog is destroyed.
     */
    private val onNsdAdbPairServiceFound: (NsdServiceInfo) -> Unit = { pairService ->
        lifecycleScope.launch(Dispatchers.IO) {
            handlePairService(this@QrCodePairingDialog,pairService)
        }
    }

    private val onNsdAdbConnectServiceFound: (NsdServiceInfo) -> Unit = {
        try {
            Log.d(TAG, "Found connection service: $it")
            connectServiceInfo = it
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping runs on the IO dispatcher, while starting in onResume runs on the scope's
        // default main dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            pairResolver.stop()
            connectResolver.stop()
        }
    }

    override fun onResume() {
        super.onResume()

        // Both resolvers start on every resume and stop on every pause, so scanning only happens
        // while the dialog is in the foreground.
        lifecycleScope.launch() {
            pairResolver.start(
                requireContext(),
                listOf(MdnsSdResolver.ADB_NSD_PAIRING_SERVICE_TYPE),
                true,
                onServiceFound = onNsdAdbPairServiceFound
            )
        }

        lifecycleScope.launch() {
            connectResolver.start(
                requireContext(),
                listOf(MdnsSdResolver.ADB_NSD_CONNECTION_SERVICE_TYPE),
                true,
                onServiceFound = onNsdAdbConnectServiceFound
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(DISMISSED, dismissed)
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            if (!dismissed) return
            dismissed = false
            val ft = fragmentManager.beginTransaction()
            // Any earlier fragment under the class-name tag is removed in the same transaction
            // before this one is added.
            val prev = fragmentManager.findFragmentByTag(this.javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, this.javaClass.name)
            ft.commit()
        } catch (e: Exception) {
            // Exceptions, such as committing after state has been saved, are logged instead of
            // crashing.
            logException(e)
        }
    }

    /**
     * Throws NullPointerException if read before onCreateDialog or after onDestroyView.
     */
    private val binding get() = _binding!!

    companion object {
        const val TAG = "QrCodePairingDialog"

        private val DISMISSED: String = "dismissed"
        private const val PAIRING_CODE_LENGTH = 6
        /**
         * Key under which an empty result bundle is published after a successful connection.
         */
        val KEY_PAIR_N_CONNECT_FINISHED: String = "key.pair.and.connect.success"
    }
}
