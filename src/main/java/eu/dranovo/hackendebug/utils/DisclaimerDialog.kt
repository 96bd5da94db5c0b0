/*
 * Shows a full-screen disclaimer dialog that the user cannot cancel, and records in a private
 * preferences file whether the user asked not to see it again. Callers build it with create or the
 * companion show, which adds it to a fragment manager under the class name as tag. onCreateDialog
 * restores the saved title and flags, inflates the layout and wires the button through initViews.
 * hide finds the dialog by that same tag, and userTickedDontShowAgain reads the flag the button
 * writes.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.databinding.DialogDisclaimerBinding

class DisclaimerDialog : DialogFragment() {
    private var title: String? = null
    /**
     * Starts true so the first show call goes ahead; show sets it false, and it is saved and
     * restored with the instance state.
     */
    private var dismissed = true
    private var cancelListener: CancelListener? = null
    private var cancelCode = 0
    private var _binding: DialogDisclaimerBinding? = null
    /**
     * Throws if read before onCreateDialog inflates the layout.
     */
    private val binding get() = _binding!!

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putBoolean("dismissed", dismissed)
        outState.putInt(KEY_CANCEL_CODE, cancelCode)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Non-null only when the fragment is recreated; restoring before initViews lets the saved
        // title reach tvTitle.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("dismissed")
            title = savedInstanceState.getString("title")
            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE)
        }

        val dialog = Dialog(requireActivity())
        _binding = DialogDisclaimerBinding.inflate(layoutInflater)
        val view = binding.root
        initViews()
        // Must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Back press and outside touches do not dismiss; the button click in initViews does.
        isCancelable = false
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    private fun initViews() {
        binding.tvTitle.text = title
        // Lets the message TextView scroll by itself.
        binding.tvDisclaimerMsg.movementMethod = ScrollingMovementMethod()
        binding.butShare.setOnClickListener {
            if (binding.cbDoNotShowAgain.isChecked) {
                // clear() wipes every key in the settings file before the flag is written; the
                // flag is written only when ticked, and commit writes synchronously.
                requireContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).edit().clear().putBoolean(KEY_DO_NOT_SHOW, binding.cbDoNotShowAgain.isChecked).commit()
            }
            dismiss()
        }
    }

    fun interface CancelListener {
        fun onCancel(cancelCode: Int)
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            // A second show on the same instance returns here.
            if (!dismissed) return
            dismissed = false
            val transaction = fragmentManager.beginTransaction()
            // An earlier fragment under this tag is removed in the same transaction, so one
            // remains after commit.
            val oldDialog = fragmentManager.findFragmentByTag(javaClass.name)
            if (oldDialog != null) transaction.remove(oldDialog)
            transaction.add(this, javaClass.name)
            transaction.commit()
        } catch (e: Exception) {
            logException(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Throws ClassCastException when the host does not implement CancelListener; that is
            // logged and the listener stays null.
            cancelListener = context as CancelListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener")
        }
    }

    companion object {
        private val TAG = "DisclaimerDialog"
        val KEY_CANCEL_CODE = "key.cancel.code"
        val SETTINGS_FILE = "disclaimer.settings"
        val KEY_DO_NOT_SHOW = "do.not.show"

        fun show(fragment: AppCompatActivity, title: String) {
            // The new instance is neither added nor visible yet.
            val dialog = create(title)
            if (!dialog.isAdded && !dialog.isVisible) {
                dialog.show(fragment.supportFragmentManager)
            }
        }

        fun hide(fragment: Fragment) {
            try {
                // With no fragment under the tag, casting null throws, and the catch prints it, so
                // nothing is dismissed.
                val dialog = fragment.parentFragmentManager.findFragmentByTag(DisclaimerDialog::class.java.name) as DisclaimerDialog
                if (dialog.isAdded || dialog.isVisible) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun hide(fragmentManager: FragmentManager) {
            try {
                // Same lookup as the Fragment overload, on the given manager.
                val dialog = fragmentManager.findFragmentByTag(DisclaimerDialog::class.java.name) as DisclaimerDialog
                if (dialog.isAdded || dialog.isVisible) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun userTickedDontShowAgain(context: Context): Boolean {
            // Returns false when the key was never written.
            return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getBoolean(KEY_DO_NOT_SHOW, false)
        }

        fun create(title: String): DisclaimerDialog {
            val dialog = DisclaimerDialog()
            dialog.title = title
            return dialog
        }
    }
}
