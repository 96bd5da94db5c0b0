/*
 * Shows a full-screen, non-cancelable error message with one confirm button that notifies the host
 * activity and then closes the dialog. create sets the message directly on the instance rather
 * than in arguments. For that reason onSaveInstanceState stores it under "msg", and onCreateView
 * and onCreateDialog read it back after recreation. onAttach takes the host as a DismissListener,
 * and show swaps out any earlier instance registered under the same class-name tag.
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

class FatalErrorDialog : DialogFragment() {
    companion object {
        private const val TAG = "FatalErrorDialog"


        fun create(
            msg: String
        ): FatalErrorDialog {
            val dialog = FatalErrorDialog()
            dialog.msg = msg

            return dialog
        }

    }

    /**
     * Stays null when the host does not implement DismissListener; the button then only dismisses.
     */
    private var listener: DismissListener? = null

    /**
     * Interface that the host activity can implement to be notified
     * when the user confirms the error.
     */
    interface DismissListener {
        fun onUnderstand()
    }

    private var msg = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity is expected to implement the callback interface.
        try {
            listener = context as DismissListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener")
        }

    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // After recreation the field starts empty, so the saved message must be restored before
        // init writes it to the text view.
        if (savedInstanceState != null) {
            msg = savedInstanceState.getString("msg").orEmpty()
        }

        val dialog = Dialog(activity!!)

        val inflater = activity!!.layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_fatal_error, null)

        init(view, dialog)

        // Must run before setContentView, because the platform rejects window features requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Back presses and outside touches no longer close the dialog, which leaves the button as
        // the only way out.
        this.isCancelable = false

        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        return dialog
    }

    private fun init(view: View, dialog: Dialog) {
        val tvMsg = view.findViewById<TextView>(R.id.tvMsg)
        tvMsg.text = msg

        val butUnderstand = view.findViewById<Button>(R.id.butUnderstand)
        butUnderstand.setOnClickListener {
            listener?.onUnderstand()
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (savedInstanceState != null) {
            msg = savedInstanceState.getString("msg").orEmpty()
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("msg", msg)
    }

    /**
     * Removing the earlier dialog and adding this one happen in one transaction, so the old dialog
     * is replaced rather than stacked. commit is scheduled rather than run at once, and exceptions
     * go to logException.
     */
    fun show(fragmentManager: FragmentManager) {
        try {
            val name = this.javaClass.name
            val transaction = fragmentManager.beginTransaction()
            val previousDialog =
                fragmentManager.findFragmentByTag(name)

            if (previousDialog != null)
                transaction.remove(previousDialog)

            transaction.add(this, this.javaClass.name)
            transaction.commit()
        } catch (e: Exception) {
            logException(e)
        }
    }
}
