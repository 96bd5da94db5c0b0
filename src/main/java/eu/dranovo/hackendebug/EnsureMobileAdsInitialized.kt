/*
 * Starts Mobile Ads SDK initialization and resolves the shared MainActivity.mobileAdsInitialized
 * deferred with the reported status, or exceptionally if setup or the start call throws.
 */
package eu.dranovo.hackendebug

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * Builds the ads initialization listener that completes [MainActivity.mobileAdsInitialized];
 * completes it exceptionally if that fails.
 */
internal fun MainActivity.ensureMobileAdsInitialized(context: Context) {
    try {
        context.applicationContext
        val listener = OnInitializationCompleteListener { initializationStatus ->
            Log.d(MainActivity.TAG, "Ads init status = $initializationStatus")

            val statusMap = initializationStatus.adapterStatusMap
            // Each adapter's status is logged separately, keyed by its adapter class name.
            for ((adapterClass, status) in statusMap) {
                Log.d(MainActivity.TAG, "ads init status ${adapterClass}: $status")
            }

            // The isCompleted check keeps the deferred from being completed twice, for example
            // when initialization is requested again after it has already resolved.
            if (!MainActivity.mobileAdsInitialized.isCompleted) {
                MainActivity.mobileAdsInitialized.complete(initializationStatus)
            }
        }
        MobileAds.initialize(context.applicationContext, listener)
    } catch (e: Exception) {
        // The same guard applies here, so an earlier successful completion is never overwritten by
        // an exception.
        if (!MainActivity.mobileAdsInitialized.isCompleted) {
            MainActivity.mobileAdsInitialized.completeExceptionally(e)
        }
    }
}
