/*
 * Sets up the app's settings screen: it inflates the preference hierarchy from XML, then wires
 * listeners onto the preferences once the view exists. Most change listeners save the new value on
 * an IO coroutine tied to the fragment lifecycle and return true, so the screen updates at once.
 * Dependent fields are enabled or disabled to follow the checkbox or dropdown that controls them.
 * The ADB key section deletes the key files, restarts AdbServerService and reloads the fingerprint
 * summary. Clearing screenshots goes through a confirmation dialog whose answer comes back in
 * onActivityResult, which deletes the files and refreshes the count held in totalScreenshotsInfo.
 */
package eu.dranovo.hackendebug.prefs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.getAdbFingerprint
import eu.dranovo.hackendebug.adb.getPrivateAdbKeyFile
import eu.dranovo.hackendebug.adb.getPublicAdbKeyFile
import eu.dranovo.hackendebug.screencap.ScreencapService
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ThemeManager
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrefsFragment : PreferenceFragmentCompat() {
    companion object {
        const val TAG = "PrefsFragment"
        /**
         * Name of a separate SharedPreferences file holding the set of hidden command strings
         * under KEY_HIDDEN_COMMANDS.
         */
        const val COMMAND_PREFS = "main_command_prefs"
        const val KEY_HIDDEN_COMMANDS = "key_hidden_commands"

        /**
         * Request code set on the confirmation dialog as its target request, and matched in
         * onActivityResult before any screenshot is deleted.
         */
        const val CONFIRMATION_DIALOG_DISMISSED_CODE = 6668
        const val DOWNLOAD_DIALOG_DISMISSED_CODE = 6669
    }

    /**
     * Kept so onActivityResult can rewrite the screenshot count after deleting files; stays null
     * if the preference is missing from the XML.
     */
    private var totalScreenshotsInfo: Preference? = null

    /**
     * The prefsFile name that this fragment is managing
     */
    val prefsFile = "main_prefs_file"

    /**
     * Maps an index to a label in the array below. For example, 3 gives "2 Mbps". Any index
     * outside 0..11, such as 12 or -1, falls back to "8 Mbps".
     */
    private fun getBitrateStr(bitrate: Int): String {

        Log.d(TAG, "got bitrate: $bitrate")
        return arrayOf(
                "56 Kbps",
                "500 Kbps",
                "1 Mbps",
                "2 Mbps",
                "3 Mbps",
                "4 Mbps",
                "5 Mbps",
                "6 Mbps",
                "7 Mbps",
                "8 Mbps",
                "9 Mbps",
                "10 Mbps"
        ).getOrElse(bitrate) { "8 Mbps" }
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, so the count then shows
     * as 0 instead of throwing.
     */
    private fun getStoredScreenshotsText(): String =
            "You stored ${File(ScreencapService.getScreenshotDir(requireContext())).listFiles()?.size
                    ?: 0} screenshots"


    /**
     * Needs an attached context, because requireContext and loadFingerprint throw otherwise. The
     * clear-keys command is shown only while both the public and private key files exist.
     */
    private fun initAdbKeySection() {
        loadFingerprint()

        val context = requireContext()
        //clear key command
        val clearKeysCommand = findPreference<Preference>(context.getString(R.string.adb_clear_keys))!!
        val finalPubKey = getPublicAdbKeyFile(context)
        val finalPrivateKey = getPrivateAdbKeyFile(context)

        clearKeysCommand.isVisible =
                finalPubKey.exists() && finalPrivateKey.exists()

        // Deletes both key files, hides the command, stops any running AdbServerService and starts
        // it again, then refreshes the fingerprint summary. Any exception along the way is
        // swallowed, so the later steps are skipped silently. Returning false means the click is
        // not marked as handled.
        clearKeysCommand.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            try {
                finalPubKey.delete()
                finalPrivateKey.delete()

                clearKeysCommand.isVisible = false


                Utils.killServiceIfRunning(context, AdbServerService::class.java)
                context.startService(Intent(context, AdbServerService::class.java))
                loadFingerprint()

            } catch (e: Exception) {
                // ignore
            }
            false
        }

    }

    /**
     * Rebuilds one checked checkbox for each command stored in the hidden set. Unchecking a box
     * removes it from the category and drops its title from the stored set.
     */
    private fun initCommandsSection(view: View) {
        val context = requireContext()
        val commandPrefs =
                context.getSharedPreferences(COMMAND_PREFS, Context.MODE_PRIVATE)

        // getStringSet can return null, so an empty set is used in that case and the loop simply
        // adds nothing.
        val hiddenCommandsInPrefs =
                commandPrefs.getStringSet(
                        KEY_HIDDEN_COMMANDS, HashSet<String>()
                ) ?: HashSet<String>()

        val commandCategory =
                findPreference<PreferenceCategory>(
                        context.getString(R.string.category_commands_settings_key)
                )

        hiddenCommandsInPrefs.forEach { command ->

            val cmd = CheckBoxPreference(requireContext())
            cmd.title = command
            cmd.isChecked = true

            cmd.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { pref, isChecked ->
                        if (isChecked == false) {

                            commandCategory?.removePreference(pref)

                            lifecycleScope.launch(Dispatchers.IO) {

                                // Reads the set again inside the coroutine instead of reusing
                                // hiddenCommandsInPrefs, so the removal works on what is currently
                                // stored.
                                commandPrefs
                                        .getStringSet(
                                                KEY_HIDDEN_COMMANDS, HashSet<String>()
                                        )
                                        .let {
                                            //copy, the set returned by getStringSet must not be modified
                                            HashSet<String>(it ?: HashSet<String>())
                                        }.run {
                                            // remove returns true only when the title was present,
                                            // so the file is rewritten only when the set actually
                                            // changed.
                                            if (this.remove(pref.title)) {
                                                commandPrefs
                                                        .edit()
                                                        .putStringSet(
                                                                KEY_HIDDEN_COMMANDS,
                                                                this
                                                        ).apply()
                                            }
                                        }
                            }
                        }

                        true
                    }

            commandCategory?.addPreference(cmd)


        }

    }

    private fun initView(view: View) {

        // Saves the theme value on IO but applies it right away on the calling thread, so the
        // visible theme does not wait for the write.
        findPreference<ListPreference>("key_theme_setting")?.setOnPreferenceChangeListener { _, v ->
            val theme = v.toString()
            lifecycleScope.launch(Dispatchers.IO) {
                PreferenceProvider
                    .getDefaultSharedPreferences(requireContext())
                    .edit()
                    .putString("key_theme_setting", theme)
                    .apply()
            }
            ThemeManager.applyTheme(theme)
            true
        }


        (findPreference<Preference>(getString(
                    R.string.key_start_adb_server_foreground)) as CheckBoxPreference
        ).onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val ctx = context ?: return@OnPreferenceChangeListener false
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    Log.d(TAG, "Configuring foreground ADB server: $newValue")
                    PreferenceProvider
                        .getDefaultSharedPreferences(ctx)
                        .edit()
                        .putBoolean(ctx.getString(R.string.key_start_adb_server_foreground), newValue == true)
                        .apply()
                } catch (e: IllegalStateException) {
                    // Fragment might have been detached
                    Log.e(TAG, "Fragment detached during pref save", e)
                }
            }
            true
        }


        initAdbKeySection()


        // The title is set once here from the current file count and updated only after a
        // confirmed delete.
        totalScreenshotsInfo = findPreference<Preference>(requireContext().getString(R.string.key_total_screenshots))?.apply {
            title = getStoredScreenshotsText()
        }

        findPreference<Preference>(requireContext().getString(R.string.key_clear_all_screenshots))?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val dialog = ConfirmationDialog.create("", "Remove all screenshots?")
            // The dialog is shown only when it is not already added or visible. Its answer reaches
            // onActivityResult through the target fragment and CONFIRMATION_DIALOG_DISMISSED_CODE.
            if(!dialog.isAdded && !dialog.isVisible) {
                dialog.setTargetFragment(this, CONFIRMATION_DIALOG_DISMISSED_CODE)
                dialog.show(fragmentManager)
            }
            true
        }


        val resolutionPrefKey = requireContext().getString(R.string.pref_key_vid_resolution)

        // Saves the chosen resolution as a string in the default preferences. A missing context
        // rejects the change, the same as in the other listeners.
        findPreference<Preference>(resolutionPrefKey)?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference: Preference, newValue: Any? ->
                    val ctx = context ?: return@OnPreferenceChangeListener false
                    Log.d(TAG, "Resolution prefs changed to $newValue")

                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            PreferenceProvider
                                .getDefaultSharedPreferences(ctx)
                                .edit()
                                .putString(resolutionPrefKey, newValue.toString())
                                .apply()
                        } catch (e: IllegalStateException) {
                            // Fragment might have been detached
                            Log.e(TAG, "Fragment detached during pref save", e)
                        }
                    }
                    true
                }

        val enableAudioPrefKey = getString(R.string.key_enable_mirroring_audio)
        (findPreference<CheckBoxPreference>(enableAudioPrefKey))
            ?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference, newValue ->
                val ctx = context ?: return@OnPreferenceChangeListener false
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        PreferenceProvider
                            .getDefaultSharedPreferences(ctx)
                            .edit()
                            .putBoolean(enableAudioPrefKey, newValue == true)
                            .apply()
                    } catch (e: IllegalStateException) {
                        // Fragment might have been detached
                        Log.e(TAG, "Fragment detached during pref save", e)
                    }
                }
                true
            }

        // custom initial import path


        val lastUsedVsCustomPath = findPreference<DropDownPreference>(getString(R.string.pref_key_files_last_used_vs_custom))!!
        val initialCustomPath = findPreference<EditTextPreference>(getString(R.string.pref_key_files_custom_initial_path))!!

        // The custom path field is enabled only while the dropdown's new value equals the
        // custom-path option value.
        lastUsedVsCustomPath.run {

            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue: Any ->
                initialCustomPath.isEnabled = newValue == getString(R.string.pref_val_custom_path)
                true
            }
        }

        initialCustomPath.run {
            // Shows the stored path as the title, or "..." when it is null or blank, so an empty
            // field still has a visible label.
            title = if(this.text.isNullOrBlank()) "..." else this.text
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue: Any ->
                (pref as EditTextPreference).title = if (newValue.toString().isNotBlank()) newValue.toString() else "..."
                true
            }

            // Sets the starting enabled state from the saved dropdown value, because the change
            // listener runs only on later changes.
            isEnabled = lastUsedVsCustomPath.value == getString(R.string.pref_val_custom_path)
        }

        //custom installer


        val specifyInstaller = findPreference<CheckBoxPreference>(getString(R.string.key_specify_installer_package))!!
        val installerName = findPreference<EditTextPreference>(getString(R.string.pref_key_installer_name))!!


        specifyInstaller.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { pref, newValue: Any ->
                    installerName.isEnabled = newValue == true
                    true
                }

        // Starts the installer name field enabled or disabled to match the saved checkbox state.
        installerName.isEnabled = specifyInstaller.isChecked



        installerName.title = if(installerName.text.isNullOrBlank()) "..." else installerName.text
        installerName.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue: Any ->
            (pref as EditTextPreference).title =
                    if (newValue.toString().isNotBlank()) newValue.toString() else "..."
            true
        }

        val specifyArgs = findPreference<CheckBoxPreference>(getString(R.string.key_enable_custom_install_args))!!
        val args = findPreference<EditTextPreference>(getString(R.string.pref_key_custom_install_args))!!

        // This flag is stored in prefsFile instead of the default preferences. The args field is
        // enabled right away, while the write happens on IO.
        specifyArgs.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue: Any ->
                    val ctx = context ?: return@OnPreferenceChangeListener false
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            Log.d(TAG, "setting custom installer package to $newValue")
                            PreferenceProvider
                                .getSharedPreferences(ctx, prefsFile)
                                .edit().putBoolean(ctx
                                    .getString(R.string.key_enable_custom_install_args), newValue == true)
                                .apply()
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, "Fragment detached during pref save", e)
                        }
                    }
                    args.isEnabled = newValue == true
                    true
                }

        args.isEnabled = specifyArgs.isChecked


        // load custom args in background to avoid blocking UI
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val ctx = context ?: return@launch
                val argValue = PreferenceProvider
                    .getSharedPreferences(ctx, prefsFile)
                    .getString(
                        ctx.getString(R.string.pref_key_custom_install_args),
                        ctx.getString(R.string.default_custom_installer_args)
                    )

                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        args.title = if (argValue.isNullOrBlank()) "..." else argValue
                    }
                }
            } catch (e: IllegalStateException) {
                // Fragment detached before args could be loaded
                Log.e(TAG, "Fragment detached before args could be loaded", e)
            }
        }

        // Sets the title straight away to the new value. A null value is saved as an empty string
        // in prefsFile.
        args.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue: Any? ->
            val ctx = context ?: return@OnPreferenceChangeListener false
            args.title = newValue?.toString()
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    Log.d(TAG, "setting custom installer package to $newValue")
                    PreferenceProvider
                        .getSharedPreferences(ctx, prefsFile)
                        .edit().putString(ctx
                            .getString(R.string.pref_key_custom_install_args), newValue?.toString() ?: "")
                        .apply()
                } catch (e: IllegalStateException) {
                    // Fragment might have been detached
                    Log.e(TAG, "Fragment detached during pref save", e)
                }
            }
            true
        }

        initCommandsSection(view)
    }


    /**
     * Shows the ADB key fingerprint, or the default string when getAdbFingerprint returns null. A
     * failure, including a missing preference reached through !!, is logged, and the exception
     * text is put into the summary if the preference exists.
     */
    private fun loadFingerprint() {
        val context = requireContext()
        try {
            var adbFingerprint = getAdbFingerprint(context)
            if (adbFingerprint == null) {
                adbFingerprint = context.getString(R.string.adb_fingerprint_default)
            }
            val prefAdbFp = findPreference<Preference>(context.getString(R.string.adb_fingerprint))!!
            prefAdbFp.summary = adbFingerprint
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)

            findPreference<Preference>(context.getString(R.string.adb_fingerprint))?.let {
                it.summary = e.toString()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a "yes" answer from the confirmation dialog deletes files. Any other result code or
        // request code is ignored here.
        if (requestCode == CONFIRMATION_DIALOG_DISMISSED_CODE &&
                resultCode == ConfirmationDialog.ACTION_DISMISS_YES) {
            try {

                val dir = File(ScreencapService.getScreenshotDir(requireContext()))
                val files = dir.listFiles()
                // Deletes every file listed in the screenshot directory; a null listing skips
                // deletion. The count is then recomputed from what is left.
                files?.forEach { file ->
                    file.delete()
                }

                totalScreenshotsInfo?.title = getStoredScreenshotsText()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }



        }
    }


    /**
     * Runs before onViewCreated, so the preferences looked up in initView already exist in the
     * inflated hierarchy.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs, rootKey)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are wired here rather than in onCreatePreferences so that lifecycleScope, the
        // context and the preference hierarchy are all ready.
        initView(view)
    }


}
