/*
 * Hosts PrefsFragment as the settings screen and reports pause and resume to AdbServerService.
 */
package eu.dranovo.hackendebug.prefs

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbServerService

class PrefsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prefs)
        // replace removes any fragment already in the container, such as one restored on
        // recreation, so one PrefsFragment shows.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, PrefsFragment())
            .commit()
    }

    override fun onPause() {
        super.onPause()
        AdbServerService.tryNotifyAppPaused(this)
    }

    override fun onResume() {
        super.onResume()
        AdbServerService.tryNotifyAppResumed(this)
    }

}
