/*
 * Opens a fixed web page through a browser view intent and records the card dismissal time, in
 * seconds, in default shared preferences; both visibility checks return false.
 */
package eu.dranovo.hackendebug.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Helper functions for promoting KioskGrid.
 */
object KioskGridPromotion {

    private const val URL = "https://promoted-app.example/"
    private const val KEY_DISMISSED_TS_SEC = "key.kioskgrid.promotion.dismissed.ts.sec"

    private const val DISMISS_COOLDOWN_DAYS = 30L
    private var isDismissedForDebugSession = false

    /**
     * Check if we have a reason to show the card
     */
    fun shouldShowCard(context: Context): Boolean {
        return false
    }

    fun shouldShowMenuItem(): Boolean {
        return false
    }

    /**
     * Open KioskGrid in Browser
     */
    fun open(context: Context): Boolean {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(URL)
        ).apply {
            // Starting an activity from a non-activity context requires a new task, otherwise
            // startActivity throws.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Any launch failure, such as no app handling the URL, returns false instead of
        // propagating.
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun dismissCard(context: Context) {
        try {
            PreferenceProvider.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_DISMISSED_TS_SEC, System.currentTimeMillis() / 1000)
                .apply()
        } catch (_: Exception) {
        }
    }

    private fun getDaysSince(timestampSec: Long): Long {
        // Integer division truncates to whole days: 100000 seconds elapsed gives 1.
        return ((System.currentTimeMillis() / 1000) - timestampSec) / 24 / 60 / 60
    }
}
