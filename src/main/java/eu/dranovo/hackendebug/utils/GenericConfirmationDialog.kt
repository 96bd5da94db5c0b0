/*
 * Shows a yes/no confirmation dialog as a child of a fragment and reports a yes answer to that
 * parent through its onActivityResult. A caller builds it with create, then calls show, which
 * attaches it to the fragment's child manager and records the request code. onCreateDialog
 * restores saved fields, inflates the layout and wires the buttons in init. onSaveInstanceState
 * writes the same fields back so they survive recreation. A no answer only dismisses, so the
 * parent hears nothing then.
 */
package eu.dranovo.hackendebug.utils

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import eu.dranovo.hackendebug.databinding.DialogGenericConfirmationBinding
import java.security.SecureRandom

class GenericConfirmationDialog : DialogFragment() {
    private var _binding: DialogGenericConfirmationBinding? = null
    /**
     * Valid only after onCreateDialog has inflated the layout; reading it earlier throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    var title: String? = null
    var spannableMessage: Spannable? = null
    var message: String? = null
    var yesButText: String? = null
    var noButText: String? = null
    /**
     * Regenerated for every new instance and not written to the saved state, so a recreated dialog
     * gets a different key.
     */
    var randomKey: String = createRandomKey(10)
    /**
     * Stays -1 until show assigns the caller's code, which is echoed back to the parent on a yes
     * answer.
     */
    var requestCode: Int = -1
    var result: Boolean? = null

    /**
     * Appends size digits, each 0 to 9 from SecureRandom, so a size of 10 yields ten characters;
     * leading zeros are kept because the result is text.
     */
    private fun createRandomKey(size: Int): String {
        val rand = SecureRandom()
        var code = ""
        for (i in 0 until size) {
            code += rand.nextInt(10).toString()
        }
        return code
    }

    private fun init() {
        binding.tvTitle.text = title

        if (message != null) {
            binding.tvDisclaimerMsg.text = message
        }

        // Checked after the plain message so that, when both are set, the styled text wins.
        if (spannableMessage != null) {
            binding.tvDisclaimerMsg.text = spannableMessage
        }

        binding.tvDisclaimerMsg.movementMethod = ScrollingMovementMethod()

        binding.butYes.setOnClickListener {
            // The parent is the fragment passed to show, because the dialog lives in its child
            // manager; the arguments bundle travels back under the extra key.extra.
            requireParentFragment().onActivityResult(requestCode, Activity.RESULT_OK,
                Intent().putExtra("key.extra", arguments))
            dismiss()
        }

        binding.butNo.setOnClickListener {
            dismiss()
        }

        if (yesButText != null) {
            binding.butYes.text = yesButText
        }

        if (noButText != null) {
            binding.butNo.text = noButText
        }
    }

    override fun onCreateDialog(savedInstanceState:Bundle?): Dialog
    {
        Log.d(TAG, "xytst random key created")

        val dialog = Dialog(requireActivity())

        if (savedInstanceState != null) {
            // A missing title or message becomes an empty string, while the button labels stay
            // null so init keeps the layout's default texts.
            title = savedInstanceState.getString("title") ?: ""
            requestCode = savedInstanceState.getInt("requestCode", requestCode)
            message = savedInstanceState.getString("message") ?: ""
            if (savedInstanceState.containsKey("spannableMessage")) {
                spannableMessage = savedInstanceState.getCharSequence("spannableMessage") as SpannableString?
            }
            yesButText = savedInstanceState.getString("yesButText")
            noButText = savedInstanceState.getString("noButText")
        }

        _binding = DialogGenericConfirmationBinding.inflate(layoutInflater)
        val view = binding.root

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        init()

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putInt("requestCode", requestCode)
        if (message != null) {
            outState.putString("message", message)
        }
        if (spannableMessage != null) {
            outState.putCharSequence("spannableMessage", spannableMessage)
        }
        if (yesButText != null) {
            outState.putString("yesButText", yesButText)
        }
        if (noButText != null) {
            outState.putString("noButText", noButText)
        }
    }

    fun show(fragment: Fragment, requestCode: Int) {
        val ft: FragmentTransaction = fragment.childFragmentManager.beginTransaction()
        // Removing any dialog already under this tag in the same transaction makes a repeated show
        // replace the earlier one instead of stacking.
        val prev: Fragment? = fragment.childFragmentManager.findFragmentByTag(GenericConfirmationDialog::class.java.name)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.add(this, GenericConfirmationDialog::class.java.name)
        ft.commit()
        // commit only schedules the transaction, so this assignment still lands before
        // onCreateDialog runs.
        this.requestCode = requestCode
    }

    companion object {
        private const val TAG = "DisclaimerDialog"

        fun create(title: String, spannableMessage: SpannableStringBuilder, arguments: Bundle? = null, yesButText: String? = null, noButText: String? = null): GenericConfirmationDialog {
            val dialog = GenericConfirmationDialog()
            dialog.title = title
            // Copied into a SpannableString, which matches the cast used when restoring it from
            // saved state.
            dialog.spannableMessage = SpannableString.valueOf(spannableMessage)
            dialog.yesButText = yesButText
            dialog.noButText = noButText
            dialog.arguments = arguments
            return dialog
        }
    }
}
