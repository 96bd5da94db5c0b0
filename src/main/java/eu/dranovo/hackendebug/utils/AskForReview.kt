/*
 * Keeps usage counters and a last-asked timestamp in the default shared preferences, and uses them
 * to decide when to show the Google Play in-app review prompt. The two record functions bump their
 * counters only until a review has been asked. canAskForReview combines the stored data with the
 * install age. askForReviewIfSuitable checks it on the IO dispatcher, then runs the review flow on
 * Main and calls onAsked when the launch completes. Reads fall back to 0 or -1 when preferences
 * throw.
 */
package eu.dranovo.hackendebug.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val TAG = "AskForReview"

/**
 * Holds epoch seconds; a missing value reads as -1, meaning no review has been recorded.
 */
val KEY_ASKED_TS_SEC = "key.asked.timestamp.sec"
val KEY_DEVICE_CONNECTED_COUNT = "key.device.connected.count"
val KEY_SUCCESSFULLY_USED_COUNT = "key.successfully.used.count"

val DEVICE_CONNECTED_AT_LEAST_TIMES = 5
val SUCCESSFULLY_USED_TIMES = 5
val DAYS_TO_WAIT_AFTER_INSTALL = 4
/**
 * 150 days between prompts.
 */
val MAX_DAYS_SINCE_LAST_ASKED_FOR_REVIEW = 5 * 30

suspend fun recordDeviceConnected(context: Context) {
    withContext(Dispatchers.IO) {
        try {
            // Once a timestamp exists, the counters stop growing and keep their last values.
            if (!hasAskedForReview(context)) {
                val count = getDeviceConnectedCount(context)
                PreferenceProvider.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(KEY_DEVICE_CONNECTED_COUNT, count + 1)
                    .apply()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not record device connected")
        }
    }
}
/**
 * The extension and the plain function both compile to a static method taking a Context, so a
 * distinct JVM name avoids a signature clash.
 */
@JvmName("recordDeviceConnectedExt") suspend fun Context.recordDeviceConnected() = recordDeviceConnected(this)

suspend fun recordSuccessfullyUsed(context: Context) {
    withContext(Dispatchers.IO){
        try {
            if (!hasAskedForReview(context)) {
                val count = getSuccessfullyUsedCount(context)
                PreferenceProvider.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(KEY_SUCCESSFULLY_USED_COUNT, count + 1)
                    .apply()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not record device connected")
        }
    }
}

suspend fun getDeviceConnectedCount(context: Context) = withContext(Dispatchers.IO) {
    try {
        PreferenceProvider.getDefaultSharedPreferences(context)
            .getInt(KEY_DEVICE_CONNECTED_COUNT, 0)
    } catch (e: Exception) {
        0
    }
}

suspend fun getSuccessfullyUsedCount(context: Context) = withContext(Dispatchers.IO) {
    try {
        PreferenceProvider.getDefaultSharedPreferences(context)
            .getInt(KEY_SUCCESSFULLY_USED_COUNT, 0)
    } catch (e: Exception) {
        0
    }
}

suspend fun hasAskedForReview(context: Context) = withContext(Dispatchers.IO) {
    try {
        PreferenceProvider.getDefaultSharedPreferences(context)
            .getLong(KEY_ASKED_TS_SEC, -1) >= 0
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

suspend fun getAskedForReviewTS(context: Context) = withContext(Dispatchers.IO) {
    try {
        PreferenceProvider.getDefaultSharedPreferences(context)
            .getLong(KEY_ASKED_TS_SEC, -1L)
    } catch (e: Exception) {
        -1L
    }
}

suspend fun recordAskedForReview(context: Context) {
    withContext(Dispatchers.IO) {
        try {
            PreferenceProvider.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_ASKED_TS_SEC, System.currentTimeMillis() / 1000)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
@JvmName("recordAskedForReviewExt") suspend fun Context.recordAskedForReview() = recordAskedForReview(this)

suspend fun getDaysSinceLastAskedForReview(context: Context): Long {
    return withContext(Dispatchers.IO) {
        try {
            val nowSec = System.currentTimeMillis() / 1000L
            // Integer division truncates: asked 259200 seconds ago gives 3 days, and 259199
            // seconds gives 2.
            val askedSec = getAskedForReviewTS(context)
            (nowSec - askedSec) / 24 / 60 / 60
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
    }
}

/**
 * This is not suspending and is read in milliseconds; getDaysSinceAppInstalled calls it from the
 * IO dispatcher.
 */
fun getFirstInstallTimestampMillis(context: Context) =
    try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    } catch (e: Exception) {
        e.printStackTrace()
        -1L
    }

suspend fun getDaysSinceAppInstalled(context: Context): Int {
    return withContext(Dispatchers.IO) {
        try {
            val installedTs = getFirstInstallTimestampMillis(context)
            // Installed 4.9 days ago gives 4 after truncation, which passes the four-day wait.
            val days =
                (System.currentTimeMillis() - installedTs) / 1000 / 24 / 60 / 60
            days.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}

suspend fun askForReviewIfSuitable(activity: Activity, onAsked: () -> Unit) {
    // Preference reads run on IO, while the Play review calls below are made on Main.
    withContext(Dispatchers.IO) {
        if (canAskForReview(activity)) {
            Log.d(TAG, "Can ask for review now")
            withContext(Dispatchers.Main) {
                try {
                    val reviewManager = ReviewManagerFactory.create(activity)
                    val requestReviewFlow = reviewManager.requestReviewFlow()
                    // The listener runs asynchronously, so this function can return before the
                    // flow finishes.
                    requestReviewFlow.addOnCompleteListener { request ->
                        if (request.isSuccessful) {
                            // We can get the ReviewInfo object
                            val reviewInfo = request.result
                            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                            // This is a completion listener rather than a success listener, so
                            // onAsked runs however the launch ends.
                            flow.addOnCompleteListener {
                                Log.d(TAG, "Ask for review success")
                                onAsked()
                            }
                        } else {
                            // There was some problem, log the error.
                            try {
                                // If the exception is not a ReviewException, the cast throws and
                                // the inner catch handles it.
                                val reviewException = request.exception as ReviewException

                                Log.e(TAG, "Could not ask for review: $reviewException")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Could not ask for review: $e")
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * All four checks must pass, in this order: the cooldown after a previous prompt, the install age,
 * the connection count, and the successful-use count. For example, a prompt 149 days ago returns
 * false at the first check.
 */
suspend fun canAskForReview(context: Context): Boolean {
    if (hasAskedForReview(context)) {
        val daysSinceLastAsked = getDaysSinceLastAskedForReview(context)
        if (daysSinceLastAsked < MAX_DAYS_SINCE_LAST_ASKED_FOR_REVIEW) {
            return false
        }
    }

    // Four full days are needed, so a value of 3 fails here.
    if (getDaysSinceAppInstalled(context) < DAYS_TO_WAIT_AFTER_INSTALL) {
        return false
    }

    // Five recorded connections are needed, so a count of 4 fails here.
    if (getDeviceConnectedCount(context) < DEVICE_CONNECTED_AT_LEAST_TIMES) {
        return false
    }

    if (getSuccessfullyUsedCount(context) < SUCCESSFULLY_USED_TIMES) {
        return false
    }

    return true
}
