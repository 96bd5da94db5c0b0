package eu.dranovo.hackendebug.analytics

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Usage events, kept out of the numbers for the developers' own test devices.
 */
object Analytics {
    /** The Android ids of the test devices. */
    @JvmField val testDevices = listOf<String>()

    @JvmStatic
    fun isTestDevice(context: Context): Boolean =
        testDevices.contains(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

    @JvmStatic @JvmOverloads
    fun logAnalyticsEvent(context: Context?, event: String, params: Bundle? = null) {
        if (context == null || isTestDevice(context)) return
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }
}
