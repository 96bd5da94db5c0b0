/*
 * Shows a single non-cancelable progress dialog with a title and a cancel button, driven through
 * the companion's show and hide. show first removes any existing instance and builds a new one,
 * passing the title and cancel key in its arguments. It may register a result listener for that
 * key on the same fragment manager, then attaches the dialog synchronously. Pressing cancel posts
 * an empty fragment result under the key to that manager, which reaches the listener, and then
 * dismisses the dialog.
 */
package eu.dranovo.hackendebug.utils

import android.annotation.SuppressLint
import android.app.Dialog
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
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.LifecycleOwner
import eu.dranovo.hackendebug.R

class GlobalProgressDialog: DialogFragment() {
    companion object {
        private const val TAG = "GlobalProgressDialog"

        /**
         * Private, so instances come only from show; the cancel key is stored under requestKey,
         * which onCreate reads back.
         */
        private fun create(title: String?, cancelKey: String? = null): GlobalProgressDialog {
            val dlg = GlobalProgressDialog()

            val args = Bundle()
            args.putString("title", title)
            if (cancelKey != null) {
                args.putString("requestKey", cancelKey)
            }

            dlg.arguments = args
            return dlg
        }

        fun hide(fragmentManager: FragmentManager) {
            try {
                Log.d(TAG, "tst progress: hiding dialog")
                // The lookup uses the same class-name tag that show adds with, so hide finds the
                // dialog show created.
                val prev = fragmentManager.findFragmentByTag(GlobalProgressDialog::class.java.name)
                if (prev != null) {
                    val ft = fragmentManager.beginTransaction()
                    prev.arguments?.clear()
                    prev.arguments = null
                    ft.remove(prev)
                    // commitNow removes the dialog before returning, so show can add a new one
                    // right after without two instances sharing the tag.
                    ft.commitNow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun show(fragmentManager: FragmentManager, title: String?, fragOrActivity: LifecycleOwner? = null, cancelListener: FragmentResultListener? = null, cancelKey: String = GlobalProgressDialog::class.java.name) {
            try {
                hide(fragmentManager)
                val ft = fragmentManager.beginTransaction()
                val d = create(title, cancelKey)

                // The listener needs both an owner and a callback; if either is missing the dialog
                // still shows, and cancel posts a result nothing here listens for.
                if (fragOrActivity != null && cancelListener != null) {
                    fragmentManager.setFragmentResultListener(cancelKey, fragOrActivity, cancelListener)
                }

                ft.add(d, d.javaClass.name)
                ft.commitNow()
            } catch (e: Exception) {
                // Errors are printed and forwarded to logException instead of reaching the caller.
                e.printStackTrace()
                logException(e)
            }
        }
    }

    private var title: String? = null
    private var tvTitle: TextView? = null
    private var cancelBut: Button? = null
    /**
     * Read from the arguments in onCreate; when created through show it is never null, since
     * cancelKey defaults to the class name.
     */
    private var requestKey: String? = null

    private fun init(view: View, dialog: Dialog) {
        tvTitle = view.findViewById(R.id.tvTitle) as TextView
        if (title != null) {
            tvTitle!!.text = title
        }

        cancelBut = view.findViewById(R.id.butCancel) as Button
        cancelBut!!.setOnClickListener {
            if (requestKey != null) {
                try {
                    // setFragmentResult posts through this dialog's parent fragment manager, the
                    // one show was given, so the listener registered there receives it.
                    setFragmentResult(requestKey!!, Bundle())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            title = arguments!!.getString("title")
            requestKey = arguments!!.getString("requestKey", null)
        }
    }

    override fun onCreateDialog(savedInstanceState:Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        @SuppressLint("InflateParams")
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_progress, null)
        init(view, dialog)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Makes back presses and taps outside the dialog ignored, leaving the cancel button and
        // hide as the ways shown here to close it.
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
