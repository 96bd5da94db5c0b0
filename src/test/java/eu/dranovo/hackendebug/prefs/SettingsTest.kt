package eu.dranovo.hackendebug.prefs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.CheckBoxPreference
import androidx.preference.DialogPreference
import androidx.preference.DropDownPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.AdbServerForTests
import eu.dranovo.hackendebug.AndroidSystem
import eu.dranovo.hackendebug.BugjaegerApp
import eu.dranovo.hackendebug.DeviceStandIn
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.MainActivity.FragmentIndices
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.getPrivateAdbKeyFile
import eu.dranovo.hackendebug.adb.getPublicAdbKeyFile
import eu.dranovo.hackendebug.commands.BuiltinCommandsHolder
import eu.dranovo.hackendebug.commands.Command
import eu.dranovo.hackendebug.commands.CommandsFragment
import eu.dranovo.hackendebug.packages.InstallSelectDialog
import eu.dranovo.hackendebug.screencap.ScreencapService
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.ThemeManager
import java.io.File
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** 3-dot → Settings (PrefsActivity), each preference and the screen or service that reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var mainController: ActivityController<MainActivity>
    private val main get() = mainController.get()
    private lateinit var settings: ActivityController<PrefsActivity>

    @Before
    fun setUp() {
        AdbServerForTests.start()
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        AndroidSystem.runUntil(300)
    }

    private fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean = { false }) = AndroidSystem.runUntil(timeoutMs, done)
    private fun menuItem(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** 3-dot → Settings, as the user opens it. */
    private fun openSettings(): PrefsFragment {
        main.onOptionsItemSelected(menuItem(R.id.action_settings))
        settings = Robolectric.buildActivity(PrefsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        runUntil(300)
        return settings.get().supportFragmentManager.findFragmentById(R.id.settings_container) as PrefsFragment
    }

    private fun <T : Preference> PrefsFragment.pref(key: Int): T = findPreference(getString(key))!!

    /** Picks [value] in a list preference's dialog, or types it into a text preference's dialog and confirms. */
    private fun choose(p: DialogPreference, value: String) {
        p.performClick()
        runUntil(200)
        val d = AndroidSystem.dialog(settings.get())!!.dialog as AlertDialog
        if (p is ListPreference) d.listView.performItemClick(null, p.findIndexOfValue(value), 0)
        else { d.findViewById<EditText>(android.R.id.edit)!!.setText(value); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        runUntil(200)
    }

    /** Picks [value] in a drop-down preference's spinner on the settings list. */
    private fun PrefsFragment.dropDown(p: DropDownPreference, value: String) {
        scrollToPreference(p)
        runUntil(300)
        val list = listView
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { list.getChildAdapterPosition(it) == (list.adapter as androidx.preference.PreferenceGroupAdapter).getPreferenceAdapterPosition(p) }
        row.findViewById<Spinner>(androidx.preference.R.id.spinner).setSelection(p.findIndexOfValue(value))
        runUntil(200)
    }

    private val stored get() = PreferenceProvider.getDefaultSharedPreferences(app)

    @Test
    fun themeAudioAndResolutionAreStoredWhereTheirReadersLookAndTheThemeAppliesNowAndAtTheNextStart() {
        val s = openSettings()
        s.pref<CheckBoxPreference>(R.string.key_enable_mirroring_audio).performClick()
        assertTrue(runUntil { stored.getBoolean(app.getString(R.string.key_enable_mirroring_audio), false) })
        choose(s.pref(R.string.pref_key_vid_resolution), "720p")
        assertEquals("720p", stored.getString(app.getString(R.string.pref_key_vid_resolution), "1080p"))
        // AppCompat recreates every activity it still holds on a theme change: earlier tests' ones are left out
        @Suppress("UNCHECKED_CAST")
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<WeakReference<AppCompatDelegate>>)
            .retainAll { it.get() === main.delegate || it.get() === settings.get().delegate }
        try {
            choose(s.findPreference<ListPreference>(ThemeManager.KEY_THEME)!!, "dark")
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            (app as BugjaegerApp).onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test
    fun foregroundServerShowsItsNotificationWhoseQuitStopsIt_andTheQuitMenuItem() {
        val s = openSettings()
        s.pref<CheckBoxPreference>(R.string.key_start_adb_server_foreground).performClick()
        assertTrue(runUntil { stored.getBoolean(app.getString(R.string.key_start_adb_server_foreground), false) })
        settings.pause()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(runUntil { nm.allNotifications.isNotEmpty() })
        val quit = nm.allNotifications.single().actions.single()
        assertEquals(app.getString(R.string.but_notification_switch_off), quit.title)
        quit.actionIntent.send()
        assertTrue(runUntil { nm.allNotifications.isEmpty() && AndroidSystem.broadcasts().any { it.action == AdbServerService.ACTION_QUIT_APP } })

        mainController.pause().resume()
        assertTrue(runUntil { menuItem(R.id.action_quit_app).isVisible })
        main.onOptionsItemSelected(menuItem(R.id.action_quit_app))
        assertEquals(AdbServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun adbKeyFingerprintIsShownAndClearingTheKeysRestartsTheServer() {
        // "QUJDRA==" is "ABCD", whose MD5 is cb08ca4a7bb5f9683c19133a84872ca7
        getPublicAdbKeyFile(app).apply { parentFile!!.mkdirs(); writeText("QUJDRA== probe@host\n") }
        getPrivateAdbKeyFile(app).writeText("private")
        val s = openSettings()
        assertEquals("cb:08:ca:4a:7b:b5:f9:68:3c:19:13:3a:84:87:2c:a7", s.pref<Preference>(R.string.adb_fingerprint).summary)
        val clear = s.pref<Preference>(R.string.adb_clear_keys)
        assertTrue(clear.isVisible)
        while (shadowOf(app).nextStartedService != null) Unit
        clear.performClick()
        assertFalse(getPublicAdbKeyFile(app).exists() || getPrivateAdbKeyFile(app).exists() || clear.isVisible)
        assertEquals(AdbServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.adb_fingerprint_default), s.pref<Preference>(R.string.adb_fingerprint).summary)
    }

    @Test
    fun screenshotCountAndClearAll() {
        val dir = File(ScreencapService.getScreenshotDir(app)).apply { mkdirs() }
        listOf("a.png", "b.png").forEach { File(dir, it).writeText("png") }
        val s = openSettings()
        val count = s.pref<Preference>(R.string.key_total_screenshots)
        assertEquals("You stored 2 screenshots", count.title)
        s.pref<Preference>(R.string.key_clear_all_screenshots).performClick()
        runUntil(200)
        AndroidSystem.dialog(settings.get())!!.dialog!!.findViewById<View>(R.id.but_yes).performClick()
        assertTrue(runUntil { dir.list()!!.isEmpty() })
        assertEquals("You stored 0 screenshots", count.title)
    }

    @Test
    fun aHiddenBuiltInCommandUncheckedInSettingsShowsAgainInTheCommandsTab() {
        val name = BuiltinCommandsHolder.getBuiltins().first().getName(app)
        val commandPrefs = app.getSharedPreferences(PrefsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        commandPrefs.edit().putStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, setOf(name)).commit()
        fun commandsShown() = (main.pagerAdapter!!.getItem(FragmentIndices.COMMANDS) as CommandsFragment).listItems.map { (it as? Command)?.id }
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(runUntil(5_000) { commandsShown().isNotEmpty() })
        assertFalse(name in commandsShown())

        val s = openSettings()
        val hidden = s.pref<PreferenceCategory>(R.string.category_commands_settings_key)
        val box = hidden.getPreference(0) as CheckBoxPreference
        assertEquals(name, box.title)
        box.performClick()
        assertTrue(runUntil { commandPrefs.getStringSet(PrefsFragment.KEY_HIDDEN_COMMANDS, null)!!.isEmpty() })
        assertEquals(0, hidden.preferenceCount)

        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(runUntil(5_000) { name in commandsShown() })
    }

    @Test
    fun filesCustomInitialPathOpensTheFilesTabThere() {
        val s = openSettings()
        s.dropDown(s.pref(R.string.pref_key_files_last_used_vs_custom), app.getString(R.string.pref_val_custom_path))
        val path = s.pref<androidx.preference.EditTextPreference>(R.string.pref_key_files_custom_initial_path)
        assertTrue(path.isEnabled)
        choose(path, "/sdcard/Download")
        assertEquals("/sdcard/Download", path.title)
        val device = DeviceStandIn.start()
        try {
            val files = AndroidSystem.openWithDevice(device, FragmentIndices.FILES).pagerAdapter!!.getItem(FragmentIndices.FILES)
            assertTrue(runUntil { "hello.txt" in AndroidSystem.texts(files.requireView()) })
        } finally {
            device.stop()
        }
    }

    @Test
    fun installerNameAndCustomInstallArgsGoIntoTheInstallCommand() {
        val s = openSettings()
        s.pref<CheckBoxPreference>(R.string.key_specify_installer_package).performClick()
        choose(s.pref(R.string.pref_key_installer_name), "org.probe.store")
        val device = DeviceStandIn.start()
        val apk = File(device.dir.parentFile, "s7-${device.port}.apk").apply { File("target/resources.ap_").copyTo(this, true) }
        val installer = File(device.dir, "data/app/eu.dranovo.hackendebug/installer")
        try {
            val main = AndroidSystem.openWithDevice(device, FragmentIndices.PAKCAGES)
            fun install(): String {
                installer.delete()
                main.findViewById<View>(R.id.fab_but).performClick()
                assertTrue(runUntil { AndroidSystem.dialog(main) is InstallSelectDialog })
                AndroidSystem.dialog(main)!!.dialog!!.findViewById<RadioButton>(R.id.radioSelectApkFile).isChecked = true
                AndroidSystem.dialog(main)!!.dialog!!.findViewById<View>(R.id.butOk).performClick()
                val request = shadowOf(main).nextStartedActivityForResult
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
                assertTrue(runUntil { installer.exists() })
                return installer.readText().trim()
            }
            assertEquals("org.probe.store", install())
            s.pref<CheckBoxPreference>(R.string.key_specify_installer_package).performClick()
            s.pref<CheckBoxPreference>(R.string.key_enable_custom_install_args).performClick()
            choose(s.pref(R.string.pref_key_custom_install_args), "-r -i org.probe.args")
            assertEquals("org.probe.args", install())
        } finally {
            apk.delete()
            device.stop()
        }
    }

    @Test
    fun theProviderCarriesEachTypeAcrossProcesses_missingKeysGiveTheDefault_clearEmptiesTheFile() {
        val p = PreferenceProvider.getSharedPreferences(app, "probe_prefs")
        p.edit().putBoolean("b", true).putInt("i", 7).putLong("l", 8L).putFloat("f", 1.5f).putString("s", "x").apply()
        assertEquals(listOf(true, 7, 8L, 1.5f, "x"), listOf(p.getBoolean("b", false), p.getInt("i", 0), p.getLong("l", 0L), p.getFloat("f", 0f), p.getString("s", "")))
        assertEquals("x", app.getSharedPreferences("probe_prefs", Context.MODE_PRIVATE).getString("s", null))
        assertEquals(listOf(true, 3, "d"), listOf(p.getBoolean("none", true), p.getInt("none", 3), p.getString("none", "d")))
        p.edit().clear()
        assertEquals("d", p.getString("s", "d"))
    }
}
