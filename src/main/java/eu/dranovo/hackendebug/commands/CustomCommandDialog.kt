/*
 * A full-screen dialog lets the user create or edit a named custom command, backed either by lines
 * of shell text or by an executable file picked from storage. On save, the name is checked against
 * stored and built-in commands. Typed commands are stored at once. A newly picked file is first
 * handed to FileCacheService to be copied into a fresh cache folder, and the broadcast the service
 * sends when done completes the save. That receiver is registered only between onResume and
 * onPause. Results reach the target fragment through onActivityResult: ACTION_SAVE after a save,
 * and RESULT_OK on every dismissal.
 */
package eu.dranovo.hackendebug.commands

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.CustomCommandDialogBinding
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec

import java.io.File

class CustomCommandDialog : DialogFragment() {
    /**
     * The command being edited, or null when a new one is created; set by create or restored from
     * saved state, it decides whether the name field is locked and whether a same-name clash is
     * allowed.
     */
    private var changingCommand: Command? = null
    /**
     * Uri of the picked executable; when editing a file command it starts as a file Uri of the
     * stored path, which saveExecFileCommand compares against to skip recopying.
     */
    private var selectedExecFile: Uri? = null
    /**
     * Starts true; show flips it to false and turns later calls on this instance into no-ops, and
     * nothing here sets it back.
     */
    private var dismissed = true

    private val deps = ArrayList<String>()

    /**
     * Saved commands plus one name-only entry per built-in, filled in onCreateDialog and used only
     * for duplicate-name checks.
     */
    private val commands = mutableListOf<Command>()

    private var _binding: CustomCommandDialogBinding? = null
    /**
     * Valid only between onCreateDialog and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    /**
     * Finishes a file-command save once FileCacheService reports the copy; the request-code check
     * ignores finishes meant for other callers of the same service.
     */
    private val cacheServiceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE) {
                if (intent.getStringExtra(FileCacheService.KEY_REQUEST_CODE) == COPY_TO_CACHE_REQ_CODE) {
                    //proceed to saving
                    val commandName = "${binding.tvCommandId.text}"
                    val command = Command()
                    command.id = commandName
                    // The first copied path becomes the executable; with a missing or empty list
                    // the command is stored with a null path.
                    val resultList = intent.getStringArrayListExtra("key.result")
                    command.executableFilePath = resultList?.firstOrNull()
                    saveCommand(requireContext(), command)
                    ProgressDialog.hide(requireActivity())
                    //notify the parent fragment and return
                    targetFragment!!.onActivityResult(targetRequestCode, ACTION_SAVE, null)
                    dismiss()
                }
            }
        }
    }

    /**
     * Validates the name, then dispatches by the selected radio button. Example: typing a
     * built-in's name while creating shows the duplicate toast; while editing, changingCommand is
     * set, so the same name passes and the stored entry is rewritten.
     */
    private fun handleSave() {
        val commandName = "${binding.tvCommandId.text}"
        if(commandName.isEmpty()){
            Utils.showShortToast(context,context?.getString(R.string.err_need_name))
            return
        }
        val existingCommandWithSameName = commands.find { it.id==commandName }
        //we can't add a command with same ID (name) as existing
        //but we can update the existing one
        if(existingCommandWithSameName!=null && changingCommand==null){
            Utils.showShortToast(context,context?.getString(R.string.err_command_with_same_name))
            return
        }
        when(binding.rbInputFile.isChecked) {
            true -> {
                saveExecFileCommand()
            }
            false -> {
                saveTypedCommand()
            }
        }
    }

    private fun initViews() {
        val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/Orbitron-Bold.ttf")
        binding.tvTitle.typeface = typeface
        binding.tvCommandId.typeface = typeface

        // In edit mode the name field's key listener is stashed in its tag and removed, so the id
        // cannot be retyped, and the stored lines and file path are loaded into the form.
        if (changingCommand != null) {
            binding.tvCommandId.tag = binding.tvCommandId.keyListener
            binding.tvCommandId.keyListener = null
            binding.tvCommandId.isEnabled = false
            binding.tvCommandId.setText(changingCommand!!.id)
            binding.tvShellLines.setText(changingCommand!!.shellCommandLines?.joinToString("\n"))
            binding.butSave.text = getString(R.string.but_change)
            if (changingCommand!!.executableFilePath != null) {
                binding.rbInputFile.isChecked = true
                // Wraps the stored path as a file Uri so the unchanged-file check in
                // saveExecFileCommand can match it by path.
                selectedExecFile = Uri.fromFile(File(changingCommand!!.executableFilePath!!))
                binding.tvSelectedFile.setText(tryGetFileName(selectedExecFile))
            }
        }

        // Exceptions from saving are only printed, so a failed save leaves the dialog open with no
        // message.
        binding.butSave.setOnClickListener{
            try {
                handleSave()
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }
        binding.butCancel.setOnClickListener { dismiss() }
        // Both radio listeners refresh both panels, so the file panel shows only while rbInputFile
        // is checked and the shell panel only while rbInputTextCommand is checked.
        binding.rbInputFile.setOnCheckedChangeListener { _, _ ->
            setEnableFileSelection(binding.root, binding.rbInputFile.isChecked)
            setEnableTextInputSelection(binding.root, binding.rbInputTextCommand.isChecked)
        }
        binding.rbInputTextCommand.setOnCheckedChangeListener { _, _ ->
            setEnableFileSelection(binding.root, binding.rbInputFile.isChecked)
            setEnableTextInputSelection(binding.root, binding.rbInputTextCommand.isChecked)
        }
        binding.butSelectFile.setOnClickListener{
            // Where read permission is still needed, the click only asks for it; the picker opens
            // on a later click once the check passes.
            if(Utils.needsReadStoragePermission(context))
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CODE_PERMISSION)
            else
                Utils.performFileSearch(this, "*/*", CODE_FILE)
        }
        // Sets the initial visibility, because the listeners react only to later changes, not to
        // the check made in edit mode above.
        setEnableFileSelection(binding.root, binding.rbInputFile.isChecked)
        setEnableTextInputSelection(binding.root, binding.rbInputTextCommand.isChecked)
    }

    /**
     * Starts the copy and shows a progress dialog; the save itself finishes in
     * cacheServiceReceiver.
     */
    private fun requestCopyToCache(srcUri: Uri) {
        //1. copy to cache
        val srcUris = arrayListOf(
            srcUri
        )
        // Each copy gets its own new folder under the cache, so repeated picks do not write into
        // the same place.
        val destDir = getDestDir(srcUri)
        val copyToCacheIntent = Intent(context, FileCacheService::class.java)
        copyToCacheIntent.action = FileCacheService.ACTION_COPY_TO_CACHE
        copyToCacheIntent.putParcelableArrayListExtra(FileCacheService.KEY_SRC_FILES_URI, srcUris)
        copyToCacheIntent.putExtra(FileCacheService.KEY_DEST_DIR, destDir)
        copyToCacheIntent.putExtra(FileCacheService.KEY_REQUEST_CODE, COPY_TO_CACHE_REQ_CODE)
        Log.d(TAG, "determined dest path as ${getDestDir(srcUri)}")
        requireContext().startService(copyToCacheIntent)
        ProgressDialog.show(
            requireActivity(),
            getString(R.string.preparing_ellipsis),
            CODE_PROGRESS_DISMISSED
        )
    }

    private fun setEnableFileSelection(rootView: View, enabled : Boolean) {
        binding.scrollInputFile.visibility = if(enabled) View.VISIBLE else View.GONE
    }

    private fun setEnableTextInputSelection(rootView: View, enabled : Boolean) {
        binding.scrollShellLines.visibility = if(enabled) View.VISIBLE else View.GONE
        binding.tvShellCmdsLabel.visibility = if(enabled) View.VISIBLE else View.GONE
    }

    fun getDestDir(srcUri : Uri) : String{
        // Builds <cacheDir>/command_files_dir/<current millis>, e.g. a cache dir ending in
        // "/cache" gives ".../cache/command_files_dir/1234" when the clock reads 1234.
        val newDestPath = File(context?.cacheDir?.absolutePath, COMMAND_FILES_DIR).absolutePath.removeSuffix("/")+"/"+System.currentTimeMillis().toString()
        return newDestPath
    }

    /**
     * Only CODE_FILE results with RESULT_OK are handled; a cancelled picker keeps the previous
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
           CODE_FILE -> {
               if (resultCode == Activity.RESULT_OK) {
                   processFileSelection(data)
               }
           }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        _binding = CustomCommandDialogBinding.inflate(layoutInflater)
        initViews()

        // Built-ins enter the list as name-only entries, with names resolved through the context,
        // purely so their names count as taken.
        commands.addAll(loadSavedCommands(requireContext()))
        for(bucmdObj in BuiltinCommandsHolder.getBuiltins()){
            val bucmd = Command().apply {
                id = bucmdObj.getName(requireContext())
            }
            commands.add(bucmd)
        }
        dialog.window!!.apply {
            // requestFeature has to come before setContentView, otherwise the window throws.
            requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(binding.root)
            val statusBarHeight = Utils.getStatusBarHeight(this@CustomCommandDialog.context)
            val params: WindowManager.LayoutParams = attributes
            // Pushes the full-size window down by the status bar height.
            params.y = statusBarHeight
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            attributes = params
        }

        return dialog
    }

    companion object {
        /**
         * Passing a command opens the dialog in edit mode; the field is set directly, not through
         * arguments, so after recreation it comes back only via onSaveInstanceState.
         */
        fun create(savedCommand: Command? = null): CustomCommandDialog {
            val ccDialog = CustomCommandDialog()
            ccDialog.changingCommand = savedCommand

            return ccDialog
        }

        /**
         * Result code sent to the target after a successful save.
         */
        const val ACTION_SAVE = 6532
        const val COMMAND_FILES_DIR = "command_files_dir"
        private const val TAG = "CCmdDialog"

        private const val COPY_TO_CACHE_REQ_CODE = "copy_cmd_to_cache"
        private const val CODE_PERMISSION = 12345
        private const val CODE_FILE = 12346
        private const val CODE_PROGRESS_DISMISSED = 12348
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // After recreation this puts the edited command, the picked file name and the shell lines
        // back into the form, and disables the name field again.
        if (savedInstanceState != null) {
            changingCommand = savedInstanceState.getParcelable<Command>("changingCommand")
            changingCommand?.let {
                binding.tvCommandId?.run {
                    setText(it.id)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
            }
            selectedExecFile = savedInstanceState.getParcelable<Uri>("selectedExecFile")
            selectedExecFile?.let {
                binding.tvSelectedFile?.text = tryGetFileName(it)
            }
            id
            if(binding.tvCommandId!=null && changingCommand!=null){
                binding.tvCommandId.isEnabled = false
            }
            changingCommand?.let {
                val shellCmdLines = it.shellCommandLines?.joinToString("\n")
                if (shellCmdLines != null) {
                    binding.tvShellLines?.let { shellLines ->
                        shellLines.setText(shellCmdLines)
                    }
                }
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Every dismissal, whether after a save or a cancel, reports RESULT_OK; targetFragment must be
     * set or this throws.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume, so a copy that finishes while paused is not
        // handled here.
        requireContext().unregisterReceiver(cacheServiceReceiver)
    }

    override fun onResume() {
        super.onResume()

        requireContext().regRec(cacheServiceReceiver, IntentFilter(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("changingCommand", changingCommand)
        outState.putParcelable("selectedExecFile", selectedExecFile)
        outState.putStringArrayList("deps", deps)
    }

    fun processFileSelection(data: Intent?) {
        selectedExecFile = data?.data
        binding.tvSelectedFile.setText(tryGetFileName(data?.data))
    }

    fun saveExecFileCommand() {
        val commandName = binding.tvCommandId.text.toString()

        // if the selected file is different than the old one or new file, copy new one to internal storage
        if(selectedExecFile == null) {
            Toast.makeText(requireContext(), context?.getString(R.string.err_select_executable_file), Toast.LENGTH_SHORT).show()
            return
        }
        // Example: editing a command stored at ".../command_files_dir/1/tool" without picking a
        // new file gives a file Uri with that same path, so only the name is saved and nothing is
        // copied; a newly picked content Uri has a different path and triggers a copy.
        val oldPath = changingCommand?.executableFilePath
        val oldPathUri = if(oldPath!=null) Uri.fromFile(File(oldPath)).path else null
        if(oldPath!=null && oldPathUri == selectedExecFile?.path){
            changingCommand?.id = commandName
            saveCommand(requireContext(), changingCommand!!)

            //notify the parent fragment and return
            targetFragment!!.onActivityResult(targetRequestCode, ACTION_SAVE, null)
            dismiss()
        }
        else {
            requestCopyToCache(selectedExecFile!!)
        }
    }

    fun saveTypedCommand() {
        val commandName = "${binding.tvCommandId.text}"
        val shellScript = "${binding.tvShellLines.text}"
        if(shellScript.isEmpty()) {
            Utils.showShortToast(context,context?.getString(R.string.err_need_script))
            return
        }
        val command = Command()
        command.id = commandName
        // Kotlin's split keeps empty pieces, so a trailing newline adds an empty last line, and
        // text with "\r\n" keeps the "\r" on each line.
        command.shellCommandLines = shellScript.split("\n".toRegex()).toTypedArray()
        saveCommand(requireContext(), command)

        //notify the parent fragment and return
        targetFragment!!.onActivityResult(targetRequestCode, ACTION_SAVE, null)
        dismiss()
    }

    /**
     * Adds this dialog under its class name, first removing any fragment already held under that
     * tag.
     */
    fun show(fragmentManager: FragmentManager) {
        if(!dismissed) return

        dismissed = false

        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragmentOfTheSameClass = fragmentManager.findFragmentByTag(javaClass.name)
        if (fragmentOfTheSameClass != null)
            fragmentTransaction.remove(fragmentOfTheSameClass)

        fragmentTransaction.add(this, javaClass.name)
        fragmentTransaction.commit()
    }

    /**
     * Prefers the document's display name and falls back to the Uri's last path segment; a null
     * Uri makes the !! throw, which is caught, and the final fallback then returns null.
     */
    fun tryGetFileName(fromUri: Uri?): String? {
        try {
            val sourceDocument = DocumentFile.fromSingleUri(requireContext(), fromUri!!)
            sourceDocument?.name?.let {
                return it
            }
            return fromUri.lastPathSegment
        }
        catch(ex:Exception) { }
        return fromUri?.lastPathSegment
    }
}
