/*
 * Shows a full-screen disclaimer dialog unless the user has already ticked "do not show again" for
 * its request key. `show` reads a boolean stored under `requestKey` in the `SETTINGS_FILE` shared
 * preferences. If that flag is set, it calls `onAgreed` straight away. Otherwise it adds this
 * fragment and listens for a fragment result under the same key. The agree button may store the
 * flag, then posts that result and dismisses. Instances should come from `create`, so the
 * `lateinit` fields are set before `show` or `onCreateDialog` run.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResultListener
import eu.dranovo.hackendebug.databinding.DialogGenericDisclaimerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewDisclaimerDialog : DialogFragment() {

    private var _binding: DialogGenericDisclaimerBinding? = null
    /**
     * Throws if read before `onCreateDialog` has inflated the layout.
     */
    private val binding: DialogGenericDisclaimerBinding get() = _binding!!

    private lateinit var title: String
    private lateinit var message: String
    private var agreeButLabel: String? = null

    /**
     * One key serves as both the shared-preferences key for the skip flag and the fragment-result
     * key that triggers `onAgreed`.
     */
    internal lateinit var requestKey: String

    private fun initViews() {
        binding.tvTitle.text = title
        binding.tvDisclaimerMsg.text = message
        binding.tvDisclaimerMsg.movementMethod = ScrollingMovementMethod()

        binding.butAgree.setOnClickListener {
            // The flag is only written when the box is ticked, so an unticked agree shows the
            // dialog again next time.
            if (binding.cbDoNotShowAgain.isChecked) {
                val sharedPref = requireContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
                with(sharedPref.edit()) {
                    remove(requestKey)
                    putBoolean(requestKey, binding.cbDoNotShowAgain.isChecked)
                    apply()
                }
            }
            // Posting an empty `Bundle` under `requestKey` is what fires the listener registered
            // in `show`.
            setAgreedResult(parentFragmentManager)
            dismiss()
        }

        agreeButLabel?.let {
            binding.butAgree.text = it
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // After recreation the fields set by `create` are gone, so they are restored here, with
        // missing strings becoming empty. A null bundle keeps the values from `create`.
        savedInstanceState?.run {
            title = getString("title") ?: ""
            message = getString("message") ?: ""
            requestKey = getString("requestKey") ?: ""
            agreeButLabel = getString("agreeButLabel")
        }

        _binding = DialogGenericDisclaimerBinding.inflate(layoutInflater)
        val view = binding.root
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        initViews()

        // Resizing the window to `MATCH_PARENT` after `setContentView` makes the dialog fill the
        // screen.
        with(dialog.window!!) {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("message", message)
        outState.putString("requestKey", requestKey)
        // The label is saved only when set, so a restore leaves it null and the layout's default
        // button text stays.
        agreeButLabel?.let {
            outState.putString("agreeButLabel", it)
        }
    }

    fun setAgreedResult(parentFragmentManager: FragmentManager) {
        parentFragmentManager.setFragmentResult(requestKey, Bundle())
    }

    suspend fun show(context: Context, fragmentManager: FragmentManager, onAgreed: () -> Unit) {
        // The preference read runs on the IO dispatcher, while fragment work switches to Main
        // below.
        val alreadyAccepted = withContext(Dispatchers.IO) { userTickedDontShowAgain(context, requestKey) }

        withContext(Dispatchers.Main) {
            if (alreadyAccepted) {
                onAgreed()
            } else {
                try {
                    var transaction = fragmentManager.beginTransaction()

                    // Remove the existing fragment if one exists before adding this one
                    fragmentManager.findFragmentByTag(NewDisclaimerDialog::class.java.name)?.let {
                        transaction.remove(it)
                        transaction.commitNow()
                        // A transaction can be committed only once, so a fresh one is started for
                        // the add.
                        transaction = fragmentManager.beginTransaction()
                    }

                    transaction.add(this@NewDisclaimerDialog, NewDisclaimerDialog::class.java.name)

                    setFragmentResultListener(requestKey) {_, _ ->
                        onAgreed()
                    }

                    // `commitNow` adds the dialog synchronously, so it is showing when `show`
                    // returns.
                    transaction.commitNow()
                } catch (e: Exception) {
                    // On failure the exception is logged and `onAgreed` is not called.
                    logException(e)
                }
            }
        }
    }

    companion object {
        private  const val TAG = "DisclaimerDialog"
        val SETTINGS_FILE = "generic.disclaimer.settings"

        /**
         * `requestCode` becomes `requestKey`. A null `agreeButLabel` keeps the layout's default
         * button text.
         */
        fun create(title: String, message: String, requestCode: String, agreeButLabel: String? = null): NewDisclaimerDialog {
            return NewDisclaimerDialog().apply {
                this.title = title
                this.message = message
                this.requestKey = requestCode
                this.agreeButLabel = agreeButLabel
            }
        }

        /**
         * Returns false when nothing was stored for `requestCode`, for example before the first
         * ticked agree.
         */
        fun userTickedDontShowAgain(context: Context, requestCode: String): Boolean {
            return context.getSharedPreferences(
                SETTINGS_FILE,
                Context.MODE_PRIVATE
            )
                .getBoolean(requestCode, false)
        }
    }
}
