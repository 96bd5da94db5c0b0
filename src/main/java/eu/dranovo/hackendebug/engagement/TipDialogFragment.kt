/*
 * Shows an alert dialog with a title, a message and one positive button. Clicking the button runs
 * an optional callback, then dismisses the dialog.
 */
package eu.dranovo.hackendebug.engagement

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import eu.dranovo.hackendebug.R

class TipDialogFragment : DialogFragment() {

    // Listener invoked when the positive button is clicked
    var onActionListener: (() -> Unit)? = null

    companion object {
        /**
         * Title, message and button text go into the arguments Bundle, so they survive the
         * fragment being recreated.
         */
        fun newInstance(title: String, msg: String, buttonText: String? = null): TipDialogFragment {
            val fragment = TipDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("msg", msg)
            if (buttonText != null) {
                args.putString("btn_text", buttonText)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString("title") ?: "Tip"
        val msg = arguments?.getString("msg") ?: ""

        // With no custom text, the button shows the platform's localized OK string.
        val btnText = arguments?.getString("btn_text") ?: getString(android.R.string.ok)

        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(msg)
            .setIcon(R.mipmap.logo)
            .setPositiveButton(btnText) { _, _ ->
                onActionListener?.invoke()
                // Dismisses after the callback, so the callback runs while the fragment is still
                // attached.
                dismiss()
            }
            .create()
    }
}
