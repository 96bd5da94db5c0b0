/*
 * Shows tip and update notifications. Moving to the background sets a wake-up alarm five days out
 * that broadcasts to EngagementReceiver, and coming back to the foreground cancels it, so a tip
 * appears only after five days without a foreground visit. When the package is replaced, a
 * notification shows the update message if the installed version code matches UPDATE_MESSAGE, and
 * the next tip otherwise. Tips rotate through a fixed list, and the next index is stored in shared
 * preferences. Each notification opens MainActivity with extras holding the title, the message and
 * an optional tab.
 */
package eu.dranovo.hackendebug.engagement

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import java.util.Date

object EngagementManager {

    private const val TAG = "EngagementManager"
    private const val PREFS_ENGAGEMENT = "prefs_engagement"
    private const val KEY_NEXT_TIP_INDEX = "key_next_tip_index"
    private const val CHANNEL_ID_TIPS = "channel_tips_updates"
    private const val NOTIFICATION_ID_TIP = 8888
    private const val NOTIFICATION_ID_UPDATE = 8889

    // 5 days
    private const val INACTIVITY_DELAY_MS = 432_000_000L

    // ---------------------------------------------------------
    // UPDATE MESSAGE
    // ---------------------------------------------------------
    // First: version code, Second: message to show after updating to that version
    private val UPDATE_MESSAGE = 290L to "The pairing process in Bugjaeger was simplified, and also some issues that caused ANRs were fixed"
    // ---------------------------------------------------------

    fun onAppBackgrounded(context: Context) {
        // Reuses the same PendingIntent, with request code 0 and the same component, so the new
        // alarm replaces any pending one and each trip to the background restarts the five-day
        // countdown.
        scheduleTip(context)
    }

    fun onAppForegrounded(context: Context) {
        // Builds a PendingIntent equal to the one in scheduleTip, so cancel matches that alarm.
        cancelScheduledTip(context)
    }

    fun onPackageReplaced(context: Context) {
        try {

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 on; older devices fall back to the int
            // versionCode, widened to Long.
            val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            // Check if we have a specific update message for this EXACT version code
            val message = if (currentVersionCode == UPDATE_MESSAGE.first) UPDATE_MESSAGE.second else null

            // Only an exact match counts. With UPDATE_MESSAGE at 290, an update to version 291
            // shows a tip instead.
            if (message != null) {
                Log.d(TAG, "App updated to specific version $currentVersionCode. Showing notification.")
                // Uses its own notification ID, so it does not replace a visible tip notification,
                // and a later tip does not replace it.
                showNotification(context, "Bugjaeger Updated", message, NOTIFICATION_ID_UPDATE)
            } else {
                // No specific message for this version, show the next tip
                Log.d(TAG, "App updated, but no specific message for version $currentVersionCode")
                showNextTip(context)
            }
        } catch (e: Exception) {
            // Failures such as the package lookup throwing are printed and swallowed, so the
            // calling receiver does not crash.
            e.printStackTrace()
        }
    }

    private fun scheduleTip(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, EngagementReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Uses wall-clock time because the alarm type is RTC_WAKEUP.
        val triggerTime = System.currentTimeMillis() + INACTIVITY_DELAY_MS

        // The alarm may fire during Doze but is not exact, so the tip can arrive somewhat after
        // the five days.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)

        Log.d(TAG, "Tip scheduled for: ${Date(triggerTime)}")
    }

    private fun cancelScheduledTip(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, EngagementReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d(TAG, "Tip schedule cancelled (User active)")
    }

    fun showNextTip(context: Context) {
        val prefs = getPrefs(context)
        val tips = getTips(context)

        // The stored value can equal tips.size. With 6 tips, showing index 5 stores 6, and the
        // next call reads 6 and wraps to 0.
        var index = prefs.getInt(KEY_NEXT_TIP_INDEX, 0)
        if (index >= tips.size) index = 0

        val tip = tips[index]
        // All tips share NOTIFICATION_ID_TIP, so a new tip replaces the previous one still in the
        // shade.
        showNotification(context, tip.title, tip.message, NOTIFICATION_ID_TIP, tip.actionFragmentId)

        val nextIndex = index + 1
        // The index moves forward even when showNotification returned early for lack of
        // permission, so that tip is skipped.
        prefs.edit().putInt(KEY_NEXT_TIP_INDEX, nextIndex).apply()
    }

    private fun showNotification(context: Context, title: String, content: String, notifId: Int, targetTab: Int? = null) {
        // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // method only logs and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Cannot show tip: Notification permission missing")
                return
            }
        }

        // Runs before every post. Creating a channel that already exists is allowed and does not
        // reset an importance the user changed.
        createChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // receiver, and CLEAR_TASK makes MainActivity start fresh and read the extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("extra_show_tip_dialog", true)
            putExtra("extra_tip_title", title)
            putExtra("extra_tip_msg", content)
            if (targetTab != null) {
                putExtra("extra_target_tab", targetTab)
            }
        }

        // The request code is notifId because extras do not make PendingIntents distinct. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the update notification's extras with a
        // tip's, or the reverse.
        val pendingIntent = PendingIntent.getActivity(
            context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID_TIPS)
            .setSmallIcon(R.drawable.ic_logo_simplified_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26 on, and the channel ID is ignored below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID_TIPS,
                "Tips & Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Notifications for tips and app updates" }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_ENGAGEMENT, Context.MODE_PRIVATE)

    // A simple holder class to keep Text and Action together
    data class AppTip(val title: String, val message: String, val actionFragmentId: Int? = null)

    // Returns the list of tips; actionFragmentId is the tab to open
    private fun getTips(context: Context): List<AppTip> {
        // The order sets the rotation. The stored index points into this list, so inserting or
        // removing entries shifts which tip comes next for existing installs.
        return listOf(
            AppTip(
                title = "Trick With Font",
                message = "You can make font on your target more readable by using shell command 'settings put system font_scale 1.5'",
                actionFragmentId = 0
            ),
            AppTip(
                title = "Extract APKs",
                message = "You can easily extract and save APKs from installed apps. Switch to the Packages tab and tap on the download icon next to the app you're interested in",
                actionFragmentId = 2
            ),
            AppTip(
                title = "Screen Recorder",
                message = "Need to capture a bug? Use the built-in Screen Recorder tool.",
                actionFragmentId = 4
            ),
            AppTip(
                title = "Interactive Shell",
                message = "Run custom ADB commands directly from your phone using the Shell.",
                actionFragmentId = 0
            ),
            AppTip(
                title = "File Manager",
                message = "You can copy files, like your music, for listening on your watch even when you're offline. Use the 'Files' tab for this",
                actionFragmentId = 6
            ),
            AppTip(
                title = "Go Wireless!",
                message = "Did you know you can debug devices over Wi-Fi without USB? You can enable Wireless debuggin option on target. Then you can use the 'plug' icon in Bugjaeger to pair & connect target.",
                actionFragmentId = 5
            )
        )
    }
}
