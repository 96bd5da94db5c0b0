/*
 * Runs an interactive fastboot console. Typed text is split into commands, and each command is
 * sent to FlashingService as an intent. Results come back as broadcasts and are appended to the
 * output view. A sorted, capped command history is kept in DataStore, loaded on each resume and
 * offered through the input's autocomplete dropdown. A picked file's path is appended to the input
 * directly if readable, or else after FileCacheService copies the file into an external cache
 * folder. Both receivers are registered in onResume and unregistered in onPause, so output and
 * copy results are only received while the activity is in the foreground.
 */
package eu.dranovo.hackendebug.flashing

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.launch
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import androidx.lifecycle.lifecycleScope
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.ActivityFastbootShellBinding
import eu.dranovo.hackendebug.prefs.dataStore
import eu.dranovo.hackendebug.utils.AutocompleteAdapter
import eu.dranovo.hackendebug.utils.DisclaimerDialog
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.needsManageExternalStoragePermission
import eu.dranovo.hackendebug.utils.needsRestrictedReadStoragePermission
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.registerFileSearchResult
import eu.dranovo.hackendebug.utils.registerFileSearchResultFallback
import eu.dranovo.hackendebug.utils.registerPermissionLauncher
import eu.dranovo.hackendebug.utils.showManageStorageExplanation
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FastbootShellActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ShellActivity"
        private const val MAX_COMMANDS = 7
        private const val USE_PREFS = "use.prefs"
        /**
         * The history is persisted as a string set, so duplicates collapse and the list order is
         * not kept across a save and reload.
         */
        internal val KEY_SAVED_COMMANDS = stringSetKey("key.saved.fastboot.command.history")
        /**
         * Identifier handed to ProgressDialog.show while fastboot commands run. The dialog is
         * hidden by the next result broadcast.
         */
        const val CODE_FLASHING = 6660
        /**
         * Sent to FileCacheService as the request code and compared in onCopiedToCacheReceiver, so
         * only copies started by this activity are handled.
         */
        const val CODE_COPY_TO_CACHE = "copy_img_to_cache"

    }

    private var _binding: ActivityFastbootShellBinding? = null
    /**
     * Valid only after onCreate sets _binding. Any earlier access throws through the non-null
     * assertion.
     */
    private val binding get() = _binding!!

    private var device: AndroidDevice? = null
    private var toolbar: Toolbar? = null
    private var menu: Menu? = null

    /**
     * The autocomplete adapter is built over this same list, so each change here must be followed
     * by notifyDataSetChanged for the dropdown to show it.
     */
    val commandsHistory = arrayListOf<String>()
    /**
     * Cap on history entries. commandEnter drops one entry once the size passes this value.
     */
    private var maxHistoryItemCount: Int = 50
    lateinit var commandsHistoryAdapter: AutocompleteAdapter

    /**
     * Destination folder handed to FileCacheService for files that cannot be read in place. Each
     * copy request also asks for this folder's old contents to be deleted.
     */
    private val imgCacheDir: String
        get() = File(externalCacheDir, "cached_fastboot_imgs").absolutePath

    /**
     * Runs from both onCreateOptionsMenu and onResume. If onResume runs before the menu is
     * created, the null menu makes the lookup throw, which is caught and only logged.
     */
    private fun handleManageStorageMenuItem() {
        try {
            menu!!.findItem(R.id.action_manage_storage_dialog)
                .isVisible = needsManageExternalStoragePermission()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "cannot check manage storage permission")
        }
    }

    private fun initView() {
        try {
            device = intent.getParcelableExtra("key.android.device")
            // The title uses the first non-null of device name, devpath, serial and model.
            toolbar!!.title =
                "Fastboot shell (" + (device?.device ?: device?.devpath ?: device?.serial ?: device?.model)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Could not set toolbar title")
        }

        binding.tvShellResult.movementMethod = ScrollingMovementMethod.getInstance()
        binding.butPostCommand.setOnClickListener { commandEnter() }
        // Any IME action (or an event whose action equals the enter key code) submits the command
        binding.etShellCmd.setOnEditorActionListener { _, actionId, enterEvent ->
            val keyPressed = enterEvent?.action

            // Returning true consumes the editor action, so a submitted line is not also handled
            // by the keyboard's default action.
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                (enterEvent != null && keyPressed == KeyEvent.KEYCODE_ENTER)
            ) {
                commandEnter()
                true
            } else {
                false
            }

        }

        // Picking a suggestion replaces the input text. Removing one deletes it from the shared
        // list, persists the new history and refreshes the dropdown.
        commandsHistoryAdapter = AutocompleteAdapter(
            this,
            android.R.layout.simple_list_item_1,
            commandsHistory,
            onItemSelected = { text ->
                binding.etShellCmd.dismissDropDown()
                binding.etShellCmd.setText(text)
            },

            onItemRemoved = { filter ->
                commandsHistory.remove(filter)
                saveCommandsHistory()
                commandsHistoryAdapter.notifyDataSetChanged()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // refreshAutoCompleteResults exists only from API 29, hence the version check
                    // here and at the other call sites.
                    binding.etShellCmd.refreshAutoCompleteResults()
                }
            }
        )

        binding.etShellCmd.setAdapter(commandsHistoryAdapter)
        binding.etShellCmd.setOnTouchListener { _, _ ->
            binding.etShellCmd.showDropDown()
            // Returning false lets normal touch handling (cursor placement, keyboard) continue
            // after the dropdown opens.
            false
        }
        binding.etShellCmd.setText("")
        binding.etShellCmd.performCompletion()
    }

    /**
     * Reads one DataStore snapshot on the IO dispatcher, then switches to Main because the list
     * backs a view adapter. An empty stored set leaves the current in-memory history untouched.
     * Otherwise the stored entries replace it.
     */
    private fun loadCommandsHistory() {
        lifecycleScope.launch(Dispatchers.IO) {
            val loadedCommands = dataStore.data
                .map {
                    it[KEY_SAVED_COMMANDS] ?: mutableSetOf()
                }.first()

            if (loadedCommands.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    commandsHistory.clear()
                    commandsHistory.addAll(loadedCommands.toList())
                    commandsHistoryAdapter.notifyDataSetChanged()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        binding.etShellCmd.refreshAutoCompleteResults()
                    }
                }
            }
        }
    }

    private fun performCommand(vararg command: String) {
        Log.d(TAG, "Sending command total=${command.size}")
        // With zero commands it returns before the progress dialog is shown, so no dialog is left
        // waiting for a result broadcast.
        if (command.isEmpty()) return
        try {
            ProgressDialog.show(
                this,
                getString(R.string.flashing_processing),
                CODE_FLASHING
            )
            Log.d(TAG, "fastboot command: " + command.joinToString(" "))
            // Re-read from the launching intent. The device extra is forwarded only for a
            // fastboot-mode device, and otherwise the service gets no device.
            val device: AndroidDevice? = intent.getParcelableExtra("key.android.device")
            for (cmd in command) {
                val intent = Intent(this, FlashingService::class.java).apply {
                    // With several commands, each one is sent with the synchronous action. A lone
                    // command uses the plain action.
                    action = if (command.size > 1) {
                        FlashingService.ACTION_PROCESS_COMMAND_SYNC
                    } else {
                        FlashingService.ACTION_PROCESS_COMMAND
                    }
                    if (device != null && device.isFastboot) {
                        putExtra("key.android.device", device)
                    }
                }
                Log.d(TAG, "Sending command " + cmd)
                // Each command is split on single spaces into arguments. For example "flash boot
                // /sdcard/boot.img" becomes ["flash", "boot", "/sdcard/boot.img"].
                intent.putExtra("key.command", cmd.split(" ").map { it.trim() }.toTypedArray())
                startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Receive any new Fastboot output from FlashingService
    private val shellResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The dialog is hidden on every delivery, before the action is checked.
            ProgressDialog.hide(this@FastbootShellActivity)
            if (intent == null || intent.action != FlashingService.ACTION_COMMAND_RESULT) {
                return
            }
            val result = intent.getStringExtra("key.result")
            Log.d(TAG, "received result from flashing service:" + result)
            // A newline is added only when the result does not already start with one, so each
            // result begins on its own line.
            val leading = if (result?.startsWith("\n") == true) "" else "\n"
            binding.tvShellResult.append(leading + result)
        }
    }

    /**
     * Created as property initializers, so the launchers are registered while the activity is
     * constructed, before it starts.
     */
    private val onFileSelectedLauncher: ActivityResultLauncher<Unit> =
        registerFileSearchResult(this, "*/*") {
            processFileSelected(it)
        }

    private val onFileSelectedLauncherFallback: ActivityResultLauncher<Unit> =
        registerFileSearchResultFallback(this, "*/*") { // Fallback when the primary picker cannot be launched
            processFileSelected(it)
        }

    /**
     * A non-null uri whose resolved path is readable is appended at once, with a "file:" prefix
     * removed. Any other non-null uri is copied to the cache, and the path arrives later through
     * onCopiedToCacheReceiver. A null uri only shows a toast.
     */
    private fun processFileSelected(uri: Uri?) {
        if (uri != null) {
            val path = Utils.getPath(this, uri)
            if (path != null && File(path).canRead()) {
                Log.d(TAG, "File is readable directly")
                binding.etShellCmd.append(path.removePrefix("file:"))
            } else {
                Intent(this, FileCacheService::class.java)
                    .apply {
                        action = FileCacheService.ACTION_COPY_TO_CACHE
                        putExtra(FileCacheService.KEY_REQUEST_CODE, CODE_COPY_TO_CACHE)
                        putExtra(FileCacheService.KEY_DEST_DIR, imgCacheDir)
                        putParcelableArrayListExtra(FileCacheService.KEY_SRC_FILES_URI, arrayListOf(uri))
                        putExtra(FileCacheService.KEY_DELETE_DEST_DIR_CONTENT, true)
                        startService(this)
                    }
                // Stays visible until onCopiedToCacheReceiver hides it on a matching result.
                ProgressDialog.show(
                    this,
                    getString(R.string.copy_to_cache),
                    1234
                )
            }
        }
        if (uri == null) {
            Utils.showLongToast(this, getString(R.string.failed_to_get_file_path))
        }
    }

    private val onCopiedToCacheReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val requestCode = intent?.getStringExtra(FileCacheService.KEY_REQUEST_CODE)
            if (requestCode == CODE_COPY_TO_CACHE) {
                // Only the first copied path is used, because a single uri is requested per copy.
                val path = intent?.getStringArrayListExtra("key.result")?.firstOrNull()
                Log.d(TAG, "File stored in cache: $path")
                ProgressDialog.hide(this@FastbootShellActivity)
                if (path != null && File(path).canRead()) {
                    binding.etShellCmd.append(path)
                } else {
                    Utils.showLongToast(this@FastbootShellActivity, getString(R.string.failed_to_get_file_path))
                }
            }
        }
    }

    /**
     * Overwrites the stored set with the whole in-memory list. Failures are logged and the
     * in-memory history is kept as it is.
     */
    private fun saveCommandsHistory() {
        lifecycleScope.launch {
            try {
                dataStore.edit { cachedPrefs ->
                    cachedPrefs[KEY_SAVED_COMMANDS] = commandsHistory.toSet()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, "Cannot save command history: $ex")
            }
        }
    }

    /**
     * Confirming the dialog asks for the read permission again, and the result returns to
     * readFilePermissionLauncher.
     */
    private fun showPermissionRationale() {
        val builder = AlertDialog.Builder(this).apply {
            setTitle("Why additional permissions?")
            setMessage(R.string.why_fastboot_needs_storage_permission)
            setPositiveButton(android.R.string.ok) { _, _ ->
                readFilePermissionLauncher.launch(arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }
        builder.create().show()
    }

    /**
     * Each outcome ends in the picker or in the rationale. A denial shows the explanation as a
     * toast and still tries to open the file picker.
     */
    private val readFilePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerPermissionLauncher(this,
            onGranted = {
               tryLaunchSelectFile()
            },
            onNeedsRationale = {
                showPermissionRationale()
            },
            onDenied = {
                Utils.showLongToast(this, getString(R.string.why_fastboot_needs_storage_permission))
                tryLaunchSelectFile()
            }
        )

    /**
     * The fallback launcher is tried only if the primary launch throws. If both throw, the user
     * sees a toast and the exception is logged.
     */
    private fun tryLaunchSelectFile() {
        try {
            onFileSelectedLauncher.launch()
        } catch (ex: Exception) {
            try {
                onFileSelectedLauncherFallback.launch()
            } catch (ex: Exception) {
                Utils.showLongToast(this, getString(R.string.err_cannot_access_files_hacks))
                logException(ex)
            }
        }
    }

    /**
     * The service is started, and the same intent broadcast, only when it is not already running.
     * If that throws, one retry is posted to the main looper after 500 ms, and the retry skips the
     * running check.
     */
    private fun tryStartFlashingService() {
        val intent = Intent(this, FlashingService::class.java)
        if (getIntent()?.hasExtra("key.android.device") == true) {
            device = getIntent()?.getParcelableExtra<AndroidDevice>("key.android.device")
        }
        intent.putExtra("key.android.device", device)
        intent.setPackage(packageName)
        try {
            if (!Utils.isServiceRunning(this, FlashingService::class.java)) {
                startService(intent)
                sendBroadcast(intent)
            }
        } catch (ex: Exception) { // Retry once after a short delay
            logException(ex)
            Handler(mainLooper).postDelayed({
                try {
                    startService(intent)
                    sendBroadcast(intent)
                } catch (ex: Exception) {
                    logException(ex)
                }
            }, 500)
        }
    }
    // Called when the user clicks the command button
    fun commandEnter() {
        Log.d(TAG, "Sending broadcast to FlashingService")

        // The raw text is captured before the field is cleared, because both the commands and the
        // history entry are built from it.
        val cmd: String = binding.etShellCmd.text.toString()

        binding.etShellCmd.setText("")

        device = intent.getParcelableExtra("key.android.device")
        // A non-fastboot device only triggers a warning toast, and the commands are still sent.
        if (device != null && !device!!.isFastboot) {
            Toast.makeText(this, getString(R.string.no_fastboot_device_selected), Toast.LENGTH_LONG)
                .show()
        }
        if (device == null) {
            toolbar?.title = "Fastboot: No device detected!"
        }
        binding.tvShellResult.append("\n\n$ " + cmd)
        // If the text contains "&&" it is split only on "&&", otherwise on newlines. Pieces are
        // trimmed and blanks dropped, so "reboot-bootloader && devices" gives two commands.
        val commands =
            cmd.split(if (!cmd.contains("&&")) "\n" else "&&").map { it.trim() }.filter { !it.isBlank() }
                .toTypedArray()
        performCommand(*commands)
        // The raw text becomes one history entry only if it is not blank and not already present.
        if (!commandsHistory.contains(cmd) && !cmd.trim().isBlank()) {
            commandsHistory.add(cmd)
            // The list is sorted before the cap is applied, so the entry removed is the
            // alphabetically first one, not the oldest. With 50 entries, adding a 51st sorts them
            // all and then drops index 0.
            commandsHistory.sort()
            if (commandsHistory.size > maxHistoryItemCount) {
                commandsHistory.removeAt(0)
            }
            commandsHistoryAdapter.notifyDataSetChanged()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                binding.etShellCmd.refreshAutoCompleteResults()
            }
            saveCommandsHistory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding and toolbar must exist before initView, which configures both.
        _binding = ActivityFastbootShellBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        initView()
        // The disclaimer is shown on every creation until the user ticks its option to stop
        // showing it.
        if (!DisclaimerDialog.userTickedDontShowAgain(this)) {
            DisclaimerDialog.show(this, getString(R.string.disclaimer_title))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fastboot_shell_menu, menu)
        this.menu = menu
        handleManageStorageMenuItem()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This branch falls through to the final return true, marking the item as handled.
            R.id.action_manage_storage_dialog -> {
                showManageStorageExplanation(this)
            }

            R.id.action_select_file -> {
                // The read permission is requested only where needsRestrictedReadStoragePermission
                // says so. Otherwise the picker opens directly.
                if (needsRestrictedReadStoragePermission(this)) {
                    readFilePermissionLauncher.launch(arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE))
                } else {
                    tryLaunchSelectFile()
                }
                return true
            }

            R.id.action_share -> {
                // Sharing needs some output; the shared text is the shell output followed by a
                // footer string.
                if (binding.tvShellResult.length() > 0) {
                    Utils.share(
                        this,
                        getString(R.string.share_shell_subject),
                        binding.tvShellResult.text?.toString() + getString(R.string.share_simple_footer)
                    )
                } else {
                    Utils.showLongToast(applicationContext, getString(R.string.share_no_data))
                }
                return true
            }

            else -> return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        AdbServerService.tryNotifyAppPaused(this)
        // These unregister calls mirror the registrations in onResume, which always run before a
        // pause.
        unregisterReceiver(shellResultReceiver)
        unregisterReceiver(onCopiedToCacheReceiver)
        // Saving on pause keeps history edits made since the last save.
        saveCommandsHistory()
    }

    override fun onResume() {
        super.onResume()
        AdbServerService.tryNotifyAppResumed(this)
        // Receivers are registered before the service starts, so results from commands sent after
        // resume are received.
        regRec(this, shellResultReceiver, IntentFilter(FlashingService.ACTION_COMMAND_RESULT))
        regRec(this, onCopiedToCacheReceiver, IntentFilter(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE))
        tryStartFlashingService()
        loadCommandsHistory()
        handleManageStorageMenuItem()
    }
}
