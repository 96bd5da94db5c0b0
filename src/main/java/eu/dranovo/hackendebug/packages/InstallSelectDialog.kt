/*
 * Offers three ways to choose what to install: an APK file, an installed app, or a split APK.
 * Pressing OK passes the checked choice to a listener and then dismisses the dialog. The listener
 * is read from the target fragment in onAttach, so the companion show(fragment) sets that target
 * before the dialog is added. The companion helpers look up the single instance by its class-name
 * tag in the activity's support fragment manager.
 */
package eu.dranovo.hackendebug.packages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.databinding.DialogInstallSelectBinding

class InstallSelectDialog : DialogFragment() {

    private var _binding: DialogInstallSelectBinding? = null

    /**
     * Valid only from the inflation in onCreateDialog until onDestroyView clears it; any access
     * outside that window throws.
     */
    private val binding get() = _binding!!

    private var title: String? = null
    /**
     * Starts true so the first show call goes ahead; show sets it false and returns early while it
     * stays false, and it survives recreation through the saved bundle.
     */
    private var dismissed = true
    private var cancelCode = 0

    private var installSelectListener: InstallSelectListener? = null

    private fun init(view: View, dialog: Dialog) {
        
        binding.butOk.setOnClickListener {

            Log.d(TAG, "onSelectApk")
            if(binding.radioSelectApkFile.isChecked) {
                installSelectListener?.onSelectApk()
            } else if(binding.radioSelectFromApps.isChecked) {
                installSelectListener?.onSelectFromApps()
            } else {
                // Any other state, including no radio button checked, falls through to the
                // split-APK choice.
                installSelectListener?.onSelectSplitApk()
            }

            dismiss()

        }

        binding.butCancel.setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // If there is no target fragment, or it does not implement the interface, the
            // exception is caught and the listener stays null, so OK then only dismisses.
            installSelectListener = targetFragment as InstallSelectListener
        } catch (e: ClassCastException) {
            e.printStackTrace()
            Log.e(TAG, "Activity did not implement InstallSelectListener")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireActivity())

        _binding = DialogInstallSelectBinding.inflate(layoutInflater)
        val view = binding.root

        // Button handlers are attached to the freshly inflated views before they become the
        // dialog's content.
        init(view, dialog)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        val window = dialog.window!!
        // Sized to wrap its content instead of the platform's default dialog width.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Restores the fields written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("dismissed")
            title = savedInstanceState.getString("title")
            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE)
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putBoolean("dismissed", dismissed)
        outState.putInt(KEY_CANCEL_CODE, cancelCode)
    }

    /**
     * Runs at most once per instance. In one transaction it removes any fragment already
     * registered under the class-name tag and then adds this one, so only one copy stays under
     * that tag. A null manager throws from the !! because only IllegalStateException is caught.
     */
    fun show(fm: FragmentManager?) {
        if (!dismissed)
            return
        dismissed = false
        try {
            val ft = fm!!.beginTransaction()
            // Make sure that there is only one dialog
            val prev = fm.findFragmentByTag(javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, javaClass.name)
            ft.commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    companion object {

        private const val TAG = "InstallSelectDialog"
        val KEY_CANCEL_CODE = "key.cancel.code"

        fun create(): InstallSelectDialog {
            val dialog = InstallSelectDialog()
            return dialog
        }

        fun hide(activity: AppCompatActivity) {
            try {
                val fm = activity.getSupportFragmentManager()
                val dlg = fm.findFragmentByTag(
                    InstallSelectDialog::class.java.name
                ) as InstallSelectDialog
                // If nothing is registered under the tag, the cast above throws and the exception
                // is swallowed, so nothing is dismissed.
                if (dlg.isAdded || dlg.isVisible)
                    dlg.dismiss()
                Log.d(TAG, "hiding dialog no except")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Returns false when no fragment is found under the tag or the lookup throws.
         */
        fun isAdded(activity: AppCompatActivity): Boolean {
            try {
                val fm = activity.getSupportFragmentManager()
                val dlg = fm.findFragmentByTag(
                    InstallSelectDialog::class.java.name
                )
                if (dlg != null) {
                    return dlg.isAdded()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Like isAdded, it returns false when no tagged fragment is found.
         */
        fun isVisible(activity: AppCompatActivity): Boolean {
            try {
                val fm = activity.getSupportFragmentManager()
                val dlg = fm.findFragmentByTag(
                    InstallSelectDialog::class.java.name
                )
                if (dlg != null) {
                    return dlg.isVisible()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun show(fragment: Fragment) {

            val dialog = InstallSelectDialog.create()

            if (!dialog.isAdded && !dialog.isVisible) {
                // The target fragment set here is the listener source that onAttach reads.
                dialog.setTargetFragment(fragment, 666)
                dialog.show(fragment.fragmentManager)
            }
        }
    }

    /**
     * The fragment that opens the dialog must implement this to receive the user's choice.
     */
    interface InstallSelectListener {
        fun onSelectApk()

        fun onSelectFromApps()
        
        fun onSelectSplitApk()
    }
}
