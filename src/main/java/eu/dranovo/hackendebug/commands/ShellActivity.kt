/*
 * Runs an on-device shell screen: each typed command goes either as a package-scoped broadcast to
 * ShellService or as a start-service intent to RawAdbCommandsService, depending on the raw ADB
 * toggle, and results come back through two broadcast receivers that each act only in their own
 * mode. The receivers are registered in onResume and unregistered in onPause. onPause also
 * persists the command history and the current output into shellSession, and onResume restores
 * both and reruns initView. Command history is a sorted list backed by a DataStore string set that
 * feeds the autocomplete adapter, while shellSession drives the up/down arrows. The raw ADB flag
 * is kept in default SharedPreferences and in the saved instance state.
 */
package eu.dranovo.hackendebug.commands

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.databinding.ActivityShellBinding
import eu.dranovo.hackendebug.prefs.dataStore
import eu.dranovo.hackendebug.utils.AutocompleteAdapter
import eu.dranovo.hackendebug.utils.DynamicSearchDialog
import eu.dranovo.hackendebug.utils.NewDisclaimerDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShellActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before initView. The receivers use it too, which is fine because they
     * are registered only from onResume.
     */
    internal lateinit var binding: ActivityShellBinding

    private var toolbar: Toolbar? = null
    private var rawAdbSwitch: Switch? = null
    private var device: AndroidDevice? = null
    /**
     * Cap applied only when a new command is added in commandEnter; loadCommandsHistory does not
     * enforce it.
     */
    private var maxHistoryItemCount: Int = 50
    internal lateinit var commandsHistoryAdapter: AutocompleteAdapter
    /**
     * The adapter holds this same list, so every change here must be followed by
     * notifyDataSetChanged to reach the dropdown.
     */
    internal val commandsHistory: ArrayList<String> = arrayListOf()
    /**
     * Replaced by the restored session in onResume; onPause copies the visible output into it
     * before saving.
     */
    internal var shellSession = ShellSession()

    /**
     * When the output view is over this many characters, the receivers keep only the last half
     * before appending. For example, 60,000 characters shrink to the last 25,000 plus a marker
     * line, then the new result.
     */
    private val MAX_LOG_LENGTH = 50_000

    /**
     * Ignores everything while raw ADB mode is on, and ignores intents with another action or
     * without the "key.result" extra.
     */
    private val shellResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (rawAdbEnabled) return
            if (intent?.action != ShellService.ACTION_COMMAND_RESULT) return

            try {
                val result = intent.getStringExtra("key.result") ?: return
                // The size check runs before appending, so one large result is still appended
                // whole and can push the text above the limit until the next result arrives.
                if (binding.tvShellResult.length() > MAX_LOG_LENGTH) {
                    val trimmed = binding.tvShellResult.text.takeLast(MAX_LOG_LENGTH / 2).toString()
                    binding.tvShellResult.text = trimmed
                    binding.tvShellResult.append("\n[... previous output trimmed ...]\n")
                    binding.butCopyToClipboard.visibility = View.VISIBLE
                }
                binding.tvShellResult.append(result)
                scrollShellResultToBottom()
                binding.etShellCmd.requestFocus()
                binding.butCopyToClipboard.visibility = View.VISIBLE
            } catch (e: OutOfMemoryError) {
                binding.tvShellResult.text = "Error: Output too large (OOM). Cleared.\n"
                System.gc()
            } catch (e: Exception) {
                Log.e(TAG, "Error updating shell UI", e)
                Utils.showLongToast(this@ShellActivity, "Error: ${e.message}")
            }
        }
    }

    /**
     * Counterpart of shellResultReceiver that only acts while raw ADB mode is on.
     */
    private val rawAdbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (!rawAdbEnabled) return
            if (intent?.action != RawAdbCommandsService.ACTION_EXEC_ADB_COMMAND_RESULT) return

            try {
                val result = intent.getStringExtra("key.result") ?: return
                if (binding.tvShellResult.length() > MAX_LOG_LENGTH) {
                    val trimmed = binding.tvShellResult.text.takeLast(MAX_LOG_LENGTH / 2).toString()
                    binding.tvShellResult.text = trimmed
                    binding.tvShellResult.append("\n[... trimmed ...]\n")
                    binding.butCopyToClipboard.visibility = View.VISIBLE
                }
                binding.tvShellResult.append(result)
                scrollShellResultToBottom()
                binding.etShellCmd.requestFocus()
                binding.butCopyToClipboard.visibility = View.VISIBLE
            } catch (e: OutOfMemoryError) {
                binding.tvShellResult.text = "Error: Output too large. Cleared.\n"
                System.gc()
            } catch (e: Exception) {
                Log.e(TAG, "Error updating raw ADB UI", e)
                Utils.showLongToast(this@ShellActivity, "Error: ${e.message}")
            }
            // These steps also run after a caught error, so the view still scrolls and the copy
            // button appears. They are skipped only when the result extra is missing, because that
            // case returns early.
            scrollShellResultToBottom()
            binding.etShellCmd.requestFocus()
            binding.butCopyToClipboard.visibility = View.VISIBLE
        }
    }

    /**
     * Read by both receivers, commandEnter, the help menu and the titles. It stays false until the
     * menu coroutine or onRestoreInstanceState sets it.
     */
    internal var rawAdbEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityShellBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // initView runs again after the session is restored in onResume, rebinding listeners and
        // building a new adapter each time.
        initView()

        // Only on a fresh start, not on recreation, ShellService is passed to killServiceIfRunning
        // before onResume calls tryStartShellService.
        if (savedInstanceState == null) {
            Utils.killServiceIfRunning(this, ShellService::class.java)

            binding.etShellCmd.requestFocus()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shell_menu, menu)

        try {
            // The cast throws if the action view is missing or is not a Switch; the catch below
            // absorbs that.
            val rawAdbSwitchCur =
                menu.findItem(R.id.action_raw_adb_shell).actionView as Switch

            // The preference is read on IO and applied on Main. The change listener is attached
            // only after isChecked is set, so the initial value does not trigger the disclaimer or
            // a preference write.
            lifecycleScope.launch(Dispatchers.IO) {
                val rawAdb = getRawAdbEnabled()

                withContext(Dispatchers.Main) {
                    rawAdbEnabled = rawAdb
                    rawAdbSwitchCur.isChecked = rawAdb
                    applyStyle(rawAdbSwitchCur)
                    updateToolbarTitle(rawAdb)
                    rawAdbSwitchCur.setOnCheckedChangeListener { _, isChecked ->
                        applyStyle(rawAdbSwitchCur)
                        handleRawAdbSwitchChanged(isChecked)
                    }
                }
            }

            rawAdbSwitch = rawAdbSwitchCur
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help -> {
                val title = getString(
                    if (rawAdbEnabled) R.string.activity_shell_raw_adb
                    else R.string.activity_shell_interactive_shell
                )
                val allText = getString(
                    if (rawAdbEnabled) R.string.help_raw_adb
                    else R.string.help_interactive_shell
                )
                // Each line of the help string becomes one searchable entry in the dialog.
                val help = allText.split("\n")

                DynamicSearchDialog.show(supportFragmentManager, title, ArrayList(help))
            }

            R.id.action_share -> {
                // Sharing is refused with a toast when there is no output; otherwise the output is
                // sent with a footer appended.
                if (binding.tvShellResult.length() > 0) {
                    val subject = getString(R.string.share_shell_subject)
                    val text =
                        binding.tvShellResult.text.toString() + getString(R.string.share_simple_footer)
                    Utils.share(this, subject, text)
                } else {
                    val toastText = getString(R.string.share_no_data)
                    Utils.showLongToast(applicationContext, toastText)
                }
            }
            else -> return false
        }

        return true
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        try {
            val isChecked = savedInstanceState.getBoolean(keyRawAdbState, false)
            rawAdbEnabled = isChecked
            // The switch may not exist yet, hence the safe call. The menu coroutine later sets
            // rawAdbEnabled from the stored preference.
            rawAdbSwitch?.isChecked = isChecked

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onPause() {
        super.onPause()

        AdbServerService.tryNotifyAppPaused(this@ShellActivity)

        // Results broadcast while the screen is paused are not shown, because both receivers are
        // registered again only in onResume.
        unregisterReceiver(rawAdbReceiver)
        unregisterReceiver(shellResultReceiver)

        saveCommandsHistory()
        // Storing the output text in the session lets the next onResume put it back into the view.
        shellSession.shellResult = binding.tvShellResult.text?.toString() ?: ""
        shellSession.save(this)
    }

    override fun onResume() {
        super.onResume()

        AdbServerService.tryNotifyAppResumed(this@ShellActivity)

        val shellResultFilter = IntentFilter(ShellService.ACTION_COMMAND_RESULT)

        regRec(this, shellResultReceiver, shellResultFilter)
        regRec(
            this, rawAdbReceiver, IntentFilter(
                RawAdbCommandsService.ACTION_EXEC_ADB_COMMAND_RESULT
            )
        )

        // Runs after the receivers are registered, so broadcasts sent while the service starts can
        // be received.
        tryStartShellService()

        loadCommandsHistory()

        // restore session
        lifecycleScope.launch() {
            // Restoring replaces the session object, and initView then reapplies its output text
            // and title.
            shellSession = ShellSession.CREATOR.restore(this@ShellActivity)

            Log.d(TAG, "restored session: " + shellSession.commandCount() + " vs " + shellSession.shellResult.length)

            withContext(Dispatchers.Main) {
                initView()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        try {
            // Throws if the menu was never created (rawAdbSwitch is still null); the catch keeps
            // saving from failing.
            outState.putBoolean(keyRawAdbState, rawAdbSwitch!!.isChecked)
            outState.putParcelable("shellSession", shellSession)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tints the switch track blue when checked and light grey otherwise. It is called for the
     * initial value and after every change.
     */
    internal fun applyStyle(rawAdbSwitch: Switch) {
        if (rawAdbSwitch.isChecked) {
            rawAdbSwitch.trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this@ShellActivity,
                    R.color.bgSelectedBlue
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            rawAdbSwitch.trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this@ShellActivity,
                    R.color.lightGrey
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Uses the same key that the instance state bundle uses for the switch.
     */
    private suspend fun getRawAdbEnabled(): Boolean {
        return PreferenceManager
            .getDefaultSharedPreferences(this@ShellActivity)
            .getBoolean(keyRawAdbState, false)
    }

    /**
     * The disclaimer is shown only when turning raw mode on, but the mode changes right away. The
     * dialog result is not awaited, and its callback only logs.
     */
    internal fun handleRawAdbSwitchChanged(isChecked: Boolean) {
        fun onChanged(isChecked: Boolean) {
            rawAdbEnabled = isChecked
            updateToolbarTitle(isChecked)

            lifecycleScope.launch(Dispatchers.IO) {
                saveRawAdbEnabled(isChecked)
            }
        }

        if (isChecked)
            showDisclaimerIfRequired {
                Log.d(TAG, "understood")
            }

        onChanged(isChecked)
    }

    private fun initView() {
        scrollShellResultToBottom()

        binding.butPostCommand.setOnClickListener { commandEnter() }
        // Sends on any listed IME action or on an Enter key event; any other action returns false
        // so the system handles it.
        binding.etShellCmd.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            val keyEvent = event?.keyCode
            if (actionId != EditorInfo.IME_NULL &&
                actionId != EditorInfo.IME_ACTION_GO &&
                actionId != EditorInfo.IME_ACTION_DONE &&
                actionId != EditorInfo.IME_ACTION_NEXT &&
                actionId != EditorInfo.IME_ACTION_SEND &&
                actionId != EditorInfo.IME_ACTION_SEARCH &&

                (keyEvent == null || keyEvent != KeyEvent.KEYCODE_ENTER)
            ) {
                return@OnEditorActionListener false
            }
            // For key events only ACTION_DOWN sends. The matching up event is consumed without
            // sending, so one Enter press sends one command.
            if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
            commandEnter()
            true
        })
        // The arrows step through shellSession's command list, not the sorted autocomplete
        // history.
        binding.arrowUp.setOnClickListener {
            val prevCommand = shellSession.getPrevious()
            if (prevCommand != null) {
                binding.etShellCmd.setText(prevCommand)
                binding.etShellCmd.dismissDropDown()
            }
        }

        binding.arrowDown.setOnClickListener {
            val nextCommand = shellSession.getNext()
            if (nextCommand != null) {
                binding.etShellCmd.setText(nextCommand)
                binding.etShellCmd.dismissDropDown()
            }
        }
        binding.butClearShell.setOnClickListener {
            binding.tvShellResult.text = ""
            binding.butCopyToClipboard.visibility = View.INVISIBLE
        }

        binding.butCopyToClipboard.setOnClickListener {
            try {
                val clipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("shell output", binding.tvShellResult.text)
                clipboardManager.setPrimaryClip(clip)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // When the input loses focus, focus is taken back after 200 ms unless text is selected in
        // the output. This leaves a selection in place so it can be copied.
        binding.etShellCmd.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (!binding.tvShellResult.hasSelection()) {
                    Handler(mainLooper).postDelayed(
                        { binding.etShellCmd.requestFocus() },
                        200
                    )
                }
            }
        }

        // The first callback puts a picked entry into the input. The second deletes the entry from
        // history, saves, and refreshes the dropdown, with the refresh call limited to API 29 and
        // above.
        commandsHistoryAdapter = AutocompleteAdapter(this,
            android.R.layout.simple_list_item_1,
            commandsHistory,
            {
                binding.etShellCmd.dismissDropDown()
                binding.etShellCmd.setText(it)
            },
            { cmdStr ->
                commandsHistory.remove(cmdStr)
                saveCommandsHistory()
                commandsHistoryAdapter.notifyDataSetChanged()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    binding.etShellCmd.refreshAutoCompleteResults()
            }
        )

        binding.etShellCmd.setAdapter(commandsHistoryAdapter)
        binding.etShellCmd.setText("")
        binding.etShellCmd.performCompletion()

        val result = shellSession.shellResult
        Log.d(TAG, "last result length=" + result.length)
        // A blank saved result leaves the output view as it is; since the result is not blank
        // here, the inner check always shows the copy button.
        if (!result.isBlank()) {
            binding.tvShellResult.text = result
            if (binding.tvShellResult.text.isNotBlank())
                binding.butCopyToClipboard.visibility = View.VISIBLE
            else
                binding.butCopyToClipboard.visibility = View.GONE
        }

        toolbar?.title =
            getString(if (!rawAdbEnabled) R.string.activity_shell_interactive_shell else R.string.activity_shell_raw_adb)
    }

    /**
     * DataStore returns a set with no defined order, so the list is rebuilt and sorted before the
     * adapter is notified.
     */
    private fun loadCommandsHistory() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val savedCommands = dataStore.data.first()[KEY_SAVED_COMMANDS] ?: setOf()

                withContext(Dispatchers.Main) {
                    commandsHistory.clear()
                    commandsHistory.addAll(savedCommands)
                    commandsHistory.sort()
                    commandsHistoryAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * If setText fails, clearing the Editable directly is tried as a fallback, and both failures
     * are logged.
     */
    fun tryClearShellCmdAfterEntring() {
        try {
            binding.etShellCmd.setText("")
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)

            try {
                binding.etShellCmd.text.clear()
            } catch (e: Exception) {
                e.printStackTrace()
                logException(e)
            }
        }
    }

    fun commandEnter() {
        Log.d(TAG, "Sending broadcast to ShellService")
        val shellCommand = Intent()
        shellCommand.action = ShellService.ACTION_EXEC_SHELL_COMMAND

        // The text is read before the field is cleared.
        val cmd = binding.etShellCmd.text.toString()
        tryClearShellCmdAfterEntring()

        // A blank entry only adds two newlines to the output; nothing is sent and neither the
        // session nor the history records it.
        if (cmd.trim().isBlank()) {
            binding.tvShellResult.append("\n\n")
            scrollShellResultToBottom()
            binding.etShellCmd.requestFocus()
            binding.butCopyToClipboard.visibility = View.VISIBLE

            return  // don't save useless blank entries
        }

        binding.butCopyToClipboard.visibility = View.VISIBLE

        if (!rawAdbEnabled) { // show warning
            // "adb shell" is checked first because it also starts with "adb": "adb shell ls" gets
            // the first warning and "adb devices" the second. The command is still sent
            // afterwards.
            if (cmd.startsWith("adb shell")) {
                binding.tvShellResult.append(getString(R.string.warning_dont_prefix_with_adb_shell))
            } else if (cmd.startsWith("adb")) {
                binding.tvShellResult.append(getString(R.string.warning_dont_prefix_with_adb))
            }
        }

        scrollShellResultToBottom()

        if (!rawAdbEnabled) {
            // In shell mode the command travels as a broadcast limited to this package.
            shellCommand.putExtra("key.command", cmd)

            shellCommand.setPackage(packageName)

            Log.d(TAG, "Sending command $cmd")
            sendBroadcast(shellCommand)
        } else {
            try {
                // In raw mode the command is sent by starting RawAdbCommandsService, and the
                // device from the launching intent is passed along when present.
                val execAdbIntent = Intent(this, RawAdbCommandsService::class.java)
                execAdbIntent.action = RawAdbCommandsService.ACTION_EXEC_ADB_COMMAND
                execAdbIntent.putExtra(RawAdbCommandsService.KEY_ADB_COMMAND, cmd)
                if (intent != null && intent.hasExtra("key.android.device")) {
                    execAdbIntent.putExtra(
                        "key.android.device",
                        intent.getParcelableExtra<AndroidDevice>("key.android.device")
                    )
                }

                startService(execAdbIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // keep shell session up-to-date
        shellSession.addCommand(cmd)

        // keep history up-to-date
        if (!commandsHistory.contains(cmd) && !cmd.trim().isBlank()) {
            commandsHistory.add(cmd)

            // The list is sorted before the new command is appended at the end, so index 0 is the
            // alphabetically first older entry. Past the cap, that entry is dropped and the list
            // is sorted again.
            if (commandsHistory.size > maxHistoryItemCount)
                commandsHistory.removeAt(0)
            commandsHistory.sort()

            commandsHistoryAdapter.notifyDataSetChanged()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                binding.etShellCmd.refreshAutoCompleteResults()

            saveCommandsHistory()
        }

        binding.etShellCmd.requestFocus()
    }

    /**
     * Takes the device from the launching intent. With no device, or one labelled "No device
     * selected", only the toolbar title is reset, and the service is still started with that
     * device extra.
     */
    private fun tryStartShellService() {
        val ss = Intent(this, ShellService::class.java)
        if (intent != null && intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device")
        }
        Log.d(TAG, "device for ic shell ==" + device)
        if (device == null || (device != null && device!!.device?.contains("No device selected") == true)) {
            try {
                val title =
                    getString(if (rawAdbEnabled) R.string.activity_shell_raw_adb else R.string.activity_shell_interactive_shell)
                toolbar?.title = title
                setSupportActionBar(toolbar)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        ss.putExtra("key.android.device", device)

        // initial directory of the shell session
        intent?.getStringExtra(EXTRA_INITIAL_DIRECTORY)?.let {
            ss.putExtra(EXTRA_INITIAL_DIRECTORY, it)
        }

        Log.d(TAG, "Running shell for ${device?.serial}")

        try {
            // Starts the service and sends the same intent as a package-scoped broadcast, but only
            // when the service is not already running. If starting throws, both steps are retried
            // once after 500 ms.
            if (!Utils.isServiceRunning(this, ShellService::class.java)) {
                Log.d(TAG, "shell service is not running")
                startService(ss)
                sendBroadcast(ss.setPackage(packageName))
            }
        } catch (e: Exception) {
            Log.d(TAG, "cannot start shell service: $e")
            e.printStackTrace()
            logException(e)

            Handler(mainLooper).postDelayed({
                try {
                    startService(ss)
                    sendBroadcast(ss.setPackage(packageName))
                } catch (e: Exception) {
                    logException(e)
                }
            }, 500)
        }
    }

    /**
     * Writes the whole list as a set, replacing the stored history, in a coroutine that the caller
     * does not wait for.
     */
    private fun saveCommandsHistory() {
        lifecycleScope.launch {
            try {
                dataStore.edit { prefs ->
                    prefs[KEY_SAVED_COMMANDS] = commandsHistory.toSet()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Cannot save command history: $e")
            }
        }
    }

    /**
     * Counts down from MAX_COMMANDS and returns the value before decrementing; at 0 the stored
     * value is reset. For example, with nothing stored it returns 7 and stores 6, and with 0
     * stored it returns 0 and stores 7.
     */
    fun getUpdateUsage(): Int {
        val sp = getSharedPreferences(USE_PREFS, MODE_PRIVATE)

        val count = sp.getInt("nCommands", MAX_COMMANDS)

        val updated = if (count > 0) count - 1 else MAX_COMMANDS

        Log.d(TAG, "updating usage to $updated")

        // clear() removes every other key in this preferences file before the new count is
        // written.
        getSharedPreferences(USE_PREFS, MODE_PRIVATE)
            .edit()
            .clear()
            .putInt("nCommands", updated)
            .apply()

        return count
    }

    /**
     * apply() queues the disk write without waiting for it, so this function returns before the
     * write finishes.
     */
    internal suspend fun saveRawAdbEnabled(isEnabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(this@ShellActivity)
            .edit()
            .putBoolean(keyRawAdbState, isEnabled)
            .apply()
    }

    private fun scrollShellResultToBottom() {
        // Posting runs the scroll after layout, so the child's height already includes the newly
        // appended text.
        binding.scrollShellResult.post {
            binding.scrollShellResult.smoothScrollTo(
                0, binding.scrollShellResult.getChildAt(0)
                    .height
            )
        }
    }

    private fun showDisclaimerIfRequired(onDone: () -> Unit) {
        lifecycleScope.launch {
            val title = getString(R.string.title_enable_raw_adb_disclaimer)
            val msg = getString(R.string.msg_enable_raw_adb_disclaimer)
            val summary = ""
            val firstButtonText = getString(R.string.but_continue)

            // The dialog gets an empty summary, and onDone is handed to NewDisclaimerDialog.show
            // unchanged.
            val dialog = NewDisclaimerDialog.create(title, msg, summary, firstButtonText)
            dialog.show(this@ShellActivity, supportFragmentManager, onDone)
        }
    }

    internal fun updateToolbarTitle(rawAdb_checked: Boolean) {
        val title = getString(
            if (!rawAdb_checked) R.string.activity_shell_interactive_shell
            else R.string.activity_shell_raw_adb
        )

        toolbar?.title = title
    }

    companion object {
        const val EXTRA_INITIAL_DIRECTORY = "shell.initial.directory"

        private const val keyRawAdbState = "raw.adb.enabled.key"
        private const val TAG = "ShellActivity"
        private const val USE_PREFS = "use.prefs"
        /**
         * Starting and reset value of the usage counter in getUpdateUsage.
         */
        private const val MAX_COMMANDS = 7

        val RESULT_SHOW_AD = 6669

        /**
         * DataStore key under which the history is stored as a string set, which is why duplicates
         * and order are not kept.
         */
        internal val KEY_SAVED_COMMANDS = stringSetKey("key.saved.command.history")

    }
}
