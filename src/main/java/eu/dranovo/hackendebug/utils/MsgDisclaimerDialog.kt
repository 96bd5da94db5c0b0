/*
 * Full-screen dialog fragment that shows a message and reports acknowledgement to its host
 * activity. create sets title and message, show replaces any fragment with the same class-name
 * tag, and onAttach casts the host to DismissListener. Both the button and cancelling call
 * onUnderstand. Title and message are written in onSaveInstanceState and read back on recreation
 * before the views are filled in.
 */
package eu.dranovo.hackendebug.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.R

class MsgDisclaimerDialog: DialogFragment() {
    private var title = ""
    private var msg = ""
    /**
     * Stays null when the host does not implement DismissListener, and callbacks are then skipped.
     */
    private var listener: DismissListener? = null
    companion object {
        private const val TAG = "MsgDisclaimerDialog"

        /**
         * Fields are set directly rather than through arguments, so after the system recreates the
         * fragment they come only from the saved state bundle.
         */
        fun create(title:String, msg:String): MsgDisclaimerDialog {
            return MsgDisclaimerDialog().apply {
                this.title = title
                this.msg = msg
            }
        }
    }

    private fun init(view: View, dialog: Dialog) {
        val tvMsg = view.findViewById<TextView>(R.id.tvMsg)
        tvMsg.text = msg
        val butOK = view.findViewById<Button>(R.id.butUnderstand)
        // Notifies the host before dismissing, so onUnderstand fires once per button press.
        butOK.setOnClickListener {
            listener?.onUnderstand()
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Verify that the host activity implements the callback interface
        try {
            // Keep the DismissListener so we can send events to the host
            listener = context as DismissListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, only log it
            Log.e(TAG, "Activity did not implement CancelListener")
        }
    }

    /**
     * Back press or an outside touch counts as acknowledgement, so the host gets the same callback
     * as from the button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onUnderstand()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater

        val inflater = requireActivity().layoutInflater;

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val view = inflater.inflate(R.layout.dialog_fatal_error, null)

        // A plain Dialog is used so the inflated layout alone makes up the window content.
        val dialog = Dialog(requireActivity())
        // Restoring before init means the message shown after recreation comes from saved state.
        if (savedInstanceState != null) {
            msg = savedInstanceState.getString("msg") ?: ""
            title = savedInstanceState.getString("title") ?: ""
        }
        init(view, dialog)

        // Must be requested before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Stretches the dialog to full screen and keeps the soft keyboard hidden when it opens.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Restore the saved title and message

        if (savedInstanceState != null) {
            msg = savedInstanceState.getString("msg") ?: ""
            title = savedInstanceState.getString("title") ?: ""
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys must match the ones read in onCreateDialog and onCreateView.
        outState.putString("title", title)
        outState.putString("msg", msg)
    }


    /**
     * Removes any previous instance tagged with the class name in the same transaction, so only
     * one stays attached; commit can throw once the host has saved its state, and that is logged
     * instead of crashing.
     */
    fun show(fragmentManager: FragmentManager) {
        try {
            val transaction = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(javaClass.name)
            if (prev != null) {
                transaction.remove(prev)
            }
            transaction.add(this, javaClass.name)
            transaction.commit()
        } catch (e: Exception) {
            logException(e)// Invalid state, chill...
        }
    }

    /**
     * Implemented by the host activity to learn that the user acknowledged the message.
     */
    interface DismissListener {
        fun onUnderstand()
    }
}
