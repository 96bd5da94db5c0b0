/*
 * Turns a stored theme choice into AppCompat's process-wide night mode. initTheme reads the choice
 * from the default shared preferences and passes it to applyTheme, which also serves direct calls
 * when the setting changes.
 */
package eu.dranovo.hackendebug.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemeManager {
	const val KEY_THEME = "key_theme_setting"
	
	const val THEME_SYSTEM = "system"
	const val THEME_LIGHT = "light"
	const val THEME_DARK = "dark"
	
	/**
	 * Any value other than light or dark, unknown strings included, falls back to following the
	 * system.
	 */
	fun applyTheme(themeValue: String) {
		when (themeValue) {
			THEME_LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
			THEME_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
			else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
		}
	}
	
	fun initTheme(context: Context) {
		val prefs = PreferenceProvider.getDefaultSharedPreferences(context)
		// A missing key or a stored null both resolve to the system theme.
		val current = prefs.getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
		applyTheme(current)
	}
}
