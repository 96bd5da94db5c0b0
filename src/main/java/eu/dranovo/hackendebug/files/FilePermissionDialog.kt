/*
 * Shows a full-screen dialog of nine checkboxes for a file's owner, group and public
 * read/write/execute bits, filled from the file's permission string. The file and device come from
 * the fragment arguments. For paths under /data/local/tmp, the Change button packs the boxes into
 * an octal triple and sends it to FileManagerService, with a new name if the title field was
 * edited. It then dismisses the dialog and reports RESULT_OK to the target fragment. Other paths
 * get a read-only view with a single OK button.
 */
package eu.dranovo.hackendebug.files

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.DialogFilePermissionsBinding
import eu.dranovo.hackendebug.utils.logException

class FilePermissionDialog : DialogFragment() {

    /**
     * Set in onCreateDialog before initViews runs; reading binding before that throws.
     */
    private var _binding: DialogFilePermissionsBinding? = null
    private val binding get() = _binding!!

    private var fileInfo: FileInfo? = null
    private var device: AndroidDevice? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = Dialog(requireActivity())
        // Either argument may be absent. With a null fileInfo the title is empty, the boxes stay
        // unchecked (the exception is caught and logged) and the read-only branch is taken.
        fileInfo = arguments?.getParcelable(FileManagerService.KEY_FILE)
        device = arguments?.getParcelable("key.android.device")

        _binding = DialogFilePermissionsBinding.inflate(layoutInflater)
        initViews()

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(binding.root)
        // -1 is MATCH_PARENT for both width and height, so the dialog fills the window.
        alertDialog.window!!.setLayout(-1, -1)
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return alertDialog
    }

    private fun initViews() {
        binding.tvPermissionTitle.setText(fileInfo?.name?.toString())
        loadPermissions(binding.root)

        // only files in /data/local/tmp can be changed
        if (fileInfo?.fullPath?.startsWith("/data/local/tmp") == true) {
            binding.butChange.setOnClickListener {
                val serviceIntent =
                    Intent(this@FilePermissionDialog.context, FileManagerService::class.java).apply {
                        action = FileManagerService.ACTION_CHANGE_PERMISSIONS
                        putExtra(FileManagerService.KEY_FILE, fileInfo)
                        putExtra("key.android.device", device)
                        putExtra("key.PERMISSIONS", getPermissions(binding.root))
                        // The new name is sent only when the edited title differs from the current
                        // name and is not blank, so clearing the field keeps the old name.
                        if (fileInfo?.name != binding.tvPermissionTitle.text.toString() &&
                            !binding.tvPermissionTitle.text.toString().isBlank()
                        ) {
                            putExtra("key.NEW_FILE_NAME",
                                binding.tvPermissionTitle.text.toString())
                        }
                    }
                // RESULT_OK goes to the target fragment as soon as the service is started, without
                // waiting for or checking the outcome of the change.
                context?.startService(serviceIntent)
                dismiss()

                targetFragment?.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    null
                )
            }

            binding.butCancel.setOnClickListener {
                dismiss()
            }
        } else {
            // Outside /data/local/tmp every input is disabled, so the loaded permissions are shown
            // but cannot be edited.
            binding.tvPermissionTitle.isEnabled = false
            binding.tvPermissionTitle.isFocusable = false
            binding.cbOwnerRead.isEnabled = false
            binding.cbOwnerWrite.isEnabled = false
            binding.cbOwnerExecute.isEnabled = false
            binding.cbGroupRead.isEnabled = false
            binding.cbGroupWrite.isEnabled = false
            binding.cbGroupExecute.isEnabled = false
            binding.cbPublicRead.isEnabled = false
            binding.cbPublicWrite.isEnabled = false
            binding.cbPublicExecute.isEnabled = false

            binding.butChange.visibility = View.GONE
            binding.butCancel.setText(android.R.string.ok)
            binding.butCancel.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Each group's digit sums read=4, write=2 and execute=1. For example, owner read+write, group
     * read and public read give "644".
     */
    fun getPermissions(view: View): String {
        var permOwner = 0
        var permGroup = 0
        var permPublic = 0

        if (binding.cbOwnerRead.isChecked) permOwner += 4
        if (binding.cbOwnerWrite.isChecked) permOwner += 2
        if (binding.cbOwnerExecute.isChecked) permOwner += 1

        if (binding.cbGroupRead.isChecked) permGroup += 4
        if (binding.cbGroupWrite.isChecked) permGroup += 2
        if (binding.cbGroupExecute.isChecked) permGroup += 1

        if (binding.cbPublicRead.isChecked) permPublic += 4
        if (binding.cbPublicWrite.isChecked) permPublic += 2
        if (binding.cbPublicExecute.isChecked) permPublic += 1

        return "$permOwner$permGroup$permPublic"
    }

    /**
     * Expects an ls-style string such as "-rw-r-xr--", where index 0 is the type and indices 1–9
     * are the owner, group and public rwx. A string shorter than ten characters throws partway
     * through, so boxes already set keep their new values and the rest stay unchanged.
     */
    fun loadPermissions(view: View) {
        try {
            binding.cbOwnerRead.isChecked = fileInfo!!.permission[1] == 'r'
            binding.cbOwnerWrite.isChecked = fileInfo!!.permission[2] == 'w'
            binding.cbOwnerExecute.isChecked = fileInfo!!.permission[3] == 'x'

            binding.cbGroupRead.isChecked = fileInfo!!.permission[4] == 'r'
            binding.cbGroupWrite.isChecked = fileInfo!!.permission[5] == 'w'
            binding.cbGroupExecute.isChecked = fileInfo!!.permission[6] == 'x'

            binding.cbPublicRead.isChecked = fileInfo!!.permission[7] == 'r'
            binding.cbPublicWrite.isChecked = fileInfo!!.permission[8] == 'w'
            binding.cbPublicExecute.isChecked = fileInfo!!.permission[9] == 'x'
        } catch (e: Exception) {
            logException(e)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    /**
     * Removing any fragment tagged with this class name in the same transaction keeps only one
     * such dialog attached. A commit that throws, for example after state is saved, is only
     * logged.
     */
    fun show(fragmentManager: FragmentManager) {
        try {
            fragmentManager.beginTransaction().apply {
                val prev = fragmentManager.findFragmentByTag(this@FilePermissionDialog::class.java.name)
                prev?.let { remove(it) }
                add(this@FilePermissionDialog, this@FilePermissionDialog::class.java.name)
                commit()
            }
        } catch (e: Exception) {
            logException(e)
        }
    }
}
