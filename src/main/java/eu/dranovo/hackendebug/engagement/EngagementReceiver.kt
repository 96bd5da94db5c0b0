/*
 * Routes two broadcasts into EngagementManager: the system's package-replaced event and the
 * inactivity alarm, which carries no action.
 */
package eu.dranovo.hackendebug.engagement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class EngagementReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("EngagementReceiver", "Receiver received action: ${intent?.action}")

        // The alarm's intent has no action and lands in else, as would any other action delivered
        // here.
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.d("EngagementReceiver", "Update detected - checking for update message")
                EngagementManager.onPackageReplaced(context)
            }
            else -> {
                Log.d("EngagementReceiver", "Engagement Alarm Triggered")
                EngagementManager.showNextTip(context)
            }
        }
    }
}
