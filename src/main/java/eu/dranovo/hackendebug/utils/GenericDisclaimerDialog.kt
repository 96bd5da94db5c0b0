/*
 * Shows a full-screen disclaimer with an agree button and a do-not-show-again checkbox, and runs a
 * caller callback once the user agrees. show first checks SharedPreferences for the request key;
 * if the box was ticked earlier, the callback runs at once and no dialog appears. Otherwise the
 * dialog is added to the calling fragment's parent manager with a result listener on the key. The
 * agree button then posts a fragment result under that key, which triggers the callback. The
 * request key ties together the stored preference, the result and the listener.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.setFragmentResultListener
import eu.dranovo.hackendebug.databinding.DialogGenericDisclaimerBinding

class GenericDisclaimerDialog : DialogFragment() {
    private var _binding: DialogGenericDisclaimerBinding? = null
    private val binding get() = _binding!!

    /**
     * These lateinit fields must be set, normally through create, before the dialog is built or
     * its state is saved; otherwise UninitializedPropertyAccessException is thrown.
     */
    lateinit var title: String
    lateinit var message: String

    lateinit var requestKey: String
    var agreeButLabel: String? = null

    private fun initViews() {
        binding.tvTitle.text = title
        binding.tvDisclaimerMsg.text = message
        binding.tvDisclaimerMsg.movementMethod = ScrollingMovementMethod()

        binding.butAgree.setOnClickListener {
            // Only a ticked box is stored, as true under the request key; an unticked agree writes
            // nothing, so the disclaimer appears again next time.
            if (binding.cbDoNotShowAgain.isChecked) {

                requireContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit()
                    .putBoolean(
                        requestKey,
                        binding.cbDoNotShowAgain.isChecked
                    )
                    .apply()
            }

            val fm = parentFragmentManager
            // Posting the empty result under the request key is what makes the listener set in
            // show call onAgreed.
            setAgreedResult(fm)

            dismiss()
        }

        if (agreeButLabel != null) {
            binding.butAgree.text = agreeButLabel
        }
    }

    override fun onCreateDialog(savedInstanceState:Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title") ?: ""
            message = savedInstanceState.getString("message") ?: ""
            // Missing saved values fall back to empty strings, and the label stays null so the
            // layout's default button text remains.
            requestKey = savedInstanceState.getString("requestKey") ?: ""
            agreeButLabel = savedInstanceState.getString("agreeButLabel")
        }

        _binding = DialogGenericDisclaimerBinding.inflate(layoutInflater)
        val view = binding.root

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        initViews()

        val window = dialog.window!!
        // Stretches the dialog window to fill the screen in both directions.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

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

        if (agreeButLabel != null) {
            outState.putString("agreeButLabel", agreeButLabel)
        }
    }

    fun setAgreedResult(parentFragmentManager: FragmentManager) {
        parentFragmentManager.setFragmentResult(requestKey, Bundle())
    }

    fun show(fragment: Fragment, onAgreed: () -> Unit) {
        // The early return skips the transaction entirely, so onAgreed runs synchronously here and
        // this instance is never attached.
        if (userTickedDontShowAgain(fragment.requireContext(), requestKey)) {
            onAgreed()
            return
        }

        val ft: FragmentTransaction = fragment.parentFragmentManager.beginTransaction()
        val prev: Fragment? = fragment.parentFragmentManager.findFragmentByTag(javaClass.name)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.add(this, javaClass.name)
        // Registered on this dialog, which the pending add has already bound to the parent's manager
        setFragmentResultListener(requestKey) { _, _ ->
            onAgreed()
        }
        ft.commit()
    }

    companion object {
        private const val TAG = "DisclaimerDialog"
        val SETTINGS_FILE = "generic.disclaimer.settings"

        /**
         * The requestCode parameter becomes requestKey, used both as the preference key and the
         * fragment result key.
         */
        fun create(title: String, message: String, requestCode: String, agreeButLabel: String? = null): GenericDisclaimerDialog {
            val dialog = GenericDisclaimerDialog()
            dialog.title = title
            dialog.message = message
            dialog.requestKey = requestCode
            dialog.agreeButLabel = agreeButLabel
            return dialog
        }

        /**
         * Keys never written read as false, so a dialog whose key has no stored value is shown.
         */
        fun userTickedDontShowAgain(context: Context, requestCode: String): Boolean {
            return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getBoolean(requestCode, false)
        }
    }
}
