/*
 * Shows a dialog where the user picks a package filter (all, enabled or disabled) and whether to
 * include system apps, then reports the choice to the fragment that opened it. The companion's
 * show packs the initial values into the arguments, sets the caller as target fragment and adds
 * the dialog under its class name as tag; hide, isAdded and isVisible look it up by that same tag.
 * On attach the target fragment becomes the listener, and onCreateDialog inflates the binding
 * before init reads the arguments into the radio buttons and checkbox. OK reads the widgets back,
 * calls the listener and dismisses.
 */
package eu.dranovo.hackendebug.packages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.databinding.DialogPackageFilterBinding

class PackageFilterDialog : DialogFragment() {

    private var _binding: DialogPackageFilterBinding? = null
    /**
     * Throws if read before onCreateDialog inflates the binding or after onDestroyView clears it.
     */
    private val binding: DialogPackageFilterBinding
        get() = _binding!!

    private var cancelCode = 0
    /**
     * Starts true so the first call to show(fm) goes ahead; show sets it to false, and it is saved
     * and restored with the instance state.
     */
    private var dismissed = true
    private var title: String? = null

    private var filterListener: PackageFilterListener? = null
    private var initialEnabledDisabled: PackageIntentService.PackageFilter = PackageIntentService.PackageFilter.All
    private var initialShowSystemApps = true

    interface PackageFilterListener {
        fun onFilter(includeSystemApps:Boolean, enabledDisabled: PackageIntentService.PackageFilter)
    }

    companion object {
        private val TAG = PackageFilterDialog::class.java.simpleName
        val KEY_INITIAL_ENABLED_DISABLED = "key.initial.enabled.disabled"
        val KEY_INITIAL_SHOW_SYSTEM_APPS = "key.initial.show.system.apps"
        val KEY_CANCEL_CODE = "key.cancel.code"

        fun create(): PackageFilterDialog {
            return PackageFilterDialog()
        }

        fun hide(activity: AppCompatActivity) {
            try {
                val fm = activity.supportFragmentManager
                // A missing fragment makes this cast throw, which the catch below absorbs, so
                // calling hide with no dialog shown just logs the stack trace.
                val waitDialog = fm.findFragmentByTag(PackageFilterDialog::class.java.name) as PackageFilterDialog
                if (waitDialog.isAdded || waitDialog.isVisible) {
                    waitDialog.dismiss()
                }
                Log.d(TAG, "hiding dialog no except")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun isAdded(activity: AppCompatActivity): Boolean {
            try {
                val fm = activity.supportFragmentManager
                val waitDialog =
                    fm.findFragmentByTag(PackageFilterDialog::class.java.name)
                if (waitDialog != null) {
                    return waitDialog.isAdded
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun isVisible(activity: AppCompatActivity): Boolean {
            try {
                val fm = activity.supportFragmentManager
                val waitDialog =
                    fm.findFragmentByTag(PackageFilterDialog::class.java.name)
                if (waitDialog != null) {
                    return waitDialog.isVisible
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun show(
            fragment: Fragment,
            initialValue: PackageIntentService.PackageFilter,
            showSystemApps: Boolean
        ) {
            val dialog = create()
            val args = dialog.arguments ?: bundleOf()
            // Stored by ordinal and read back in init through PackageFilter.fromInt.
            args.putInt(PackageFilterDialog.KEY_INITIAL_ENABLED_DISABLED, initialValue.ordinal)
            args.putBoolean(PackageFilterDialog.KEY_INITIAL_SHOW_SYSTEM_APPS, showSystemApps)
            dialog.arguments = args
            if (!dialog.isAdded && !dialog.isVisible) {
                dialog.setTargetFragment(fragment, 666)
                dialog.show(fragment.fragmentManager)
            }
        }
    }

    private fun init(view: View, dialog: Dialog) {
        try {
            try{
                val defaultValue = 0
                // A missing key yields the default 0 for fromInt, while null arguments throw here
                // and the catch falls back to All.
                initialEnabledDisabled = PackageIntentService.PackageFilter.fromInt(arguments?.getInt(KEY_INITIAL_ENABLED_DISABLED, defaultValue) ?: throw NullPointerException())
            } catch (e: Exception){ initialEnabledDisabled = PackageIntentService.PackageFilter.All }

            initialShowSystemApps = arguments?.getBoolean(KEY_INITIAL_SHOW_SYSTEM_APPS, true) ?: true
        } catch (e: Exception){ e.printStackTrace() }

        // Any value other than All or Enabled checks the disabled-packages button.
        when(initialEnabledDisabled) {
            PackageIntentService.PackageFilter.All -> binding.radioFilterAll.isChecked = true
            PackageIntentService.PackageFilter.Enabled ->  binding.radioShowEnabledPackages.isChecked = true
            else -> binding.radioShowDisabledPackages.isChecked = true
        }
        binding.cbSystemApps.isChecked = initialShowSystemApps

        Log.d(TAG, "initial value =${initialEnabledDisabled}" )

        binding.butOk.setOnClickListener {
            Log.d(TAG, "onSelectApk")
            // Radio buttons are read in the order All, Enabled, then anything else counts as
            // Disabled, mirroring how init set them.
            val adbFilter = when {
                binding.radioFilterAll.isChecked -> PackageIntentService.PackageFilter.All
                binding.radioShowEnabledPackages.isChecked -> PackageIntentService.PackageFilter.Enabled
                else -> PackageIntentService.PackageFilter.Disabled
            }
            // If onAttach could not get a listener this call is skipped, and OK only closes the
            // dialog.
            filterListener?.onFilter(binding.cbSystemApps.isChecked, adbFilter)
            dismiss()
        }
        binding.butCancel.setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A null target fragment or one not implementing PackageFilterListener makes this cast
            // throw; both are caught and filterListener stays null.
            filterListener = targetFragment as PackageFilterListener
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
        // Must come before init, which reads and wires the widgets through binding.
        _binding = DialogPackageFilterBinding.inflate(layoutInflater)
        val view: View = binding.root
        init(view, dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        val window = dialog.window!!

        window.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Only present when the dialog is recreated, and brings back the values
        // onSaveInstanceState wrote.
        savedInstanceState?.let {
            dismissed = savedInstanceState.getBoolean("dismissed")
            title = savedInstanceState.getString("title")
            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE)
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference makes any later binding access throw instead of touching a
        // destroyed view.
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putBoolean("dismissed", dismissed)
        outState.putInt(KEY_CANCEL_CODE, cancelCode)
    }

    fun show(fm: FragmentManager?) {
        // A second call on the same instance after a successful show returns here without adding
        // another fragment.
        if (!dismissed)
            return

        dismissed = false
        try {
            val ft = fm!!.beginTransaction()
            // Removing any fragment already under this tag in the same transaction leaves one
            // dialog under the class-name tag that the companion lookups use.
            val prev = fm.findFragmentByTag(this.javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, this.javaClass.name)
            // If commit throws IllegalStateException the catch only logs it, and dismissed stays
            // false, so later calls on this instance return early.
            ft.commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
}
