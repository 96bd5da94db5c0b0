/*
 * Initializes the app theme through ThemeManager once, as the application process starts.
 */
package eu.dranovo.hackendebug

import android.app.Application
import eu.dranovo.hackendebug.utils.ThemeManager

class BugjaegerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ThemeManager.initTheme(this)
    }
}
