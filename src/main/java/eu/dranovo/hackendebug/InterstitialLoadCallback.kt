/*
 * Handles interstitial ad loading for MainActivity by storing a loaded ad in
 * activity.interstitialAd and clearing it on load failure, show, dismissal or show failure. A
 * failed load schedules one retry after 30 seconds on adRefreshHandler. Dismissal or a show
 * failure schedules a fresh load after INTERSTITIAL_REFRESH_SECONDS and ends the flow through
 * finishInterstitialFlow(true). Nothing is scheduled when adRefreshHandler is null, but the flow
 * is still finished.
 */
package eu.dranovo.hackendebug

import android.util.Log

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialLoadCallback(private val activity: MainActivity) :
    InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(MainActivity.TAG, "failed to load interstitial ad: ${adError.message}")
        activity.interstitialAd = null

        activity.adRefreshHandler?.postDelayed({
            // The null check skips the retry if another load already succeeded during the 30
            // seconds.
            if (activity.interstitialAd == null) {
                activity.loadInterstitialAd()
                Log.d(MainActivity.TAG, "Trying again to load new interstitial")
            }
        }, 30_000L)
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        Log.d(
            MainActivity.TAG,
            "Interstitial ad was loaded: adapter=${interstitialAd.responseInfo?.mediationAdapterClassName}"
        )

        activity.interstitialAd = interstitialAd
        activity.interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(MainActivity.TAG, "Interstitial ad was dismissed.")
                activity.interstitialAd = null

                activity.adRefreshHandler?.postDelayed(
                    { activity.loadInterstitialAd() },
                    activity.INTERSTITIAL_REFRESH_SECONDS * 1000L
                )
                activity.finishInterstitialFlow(true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(MainActivity.TAG, "Interstitial ad failed to show: ${adError.message}")
                activity.interstitialAd = null

                activity.adRefreshHandler?.postDelayed(
                    { activity.loadInterstitialAd() },
                    activity.INTERSTITIAL_REFRESH_SECONDS * 1000L
                )
                activity.finishInterstitialFlow(true)
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(MainActivity.TAG, "Interstitial Ad showed fullscreen content.")
                // The ad is cleared as soon as it shows so the same object is not shown again; the
                // reload waits until dismissal.
                activity.interstitialAd = null
            }
        }
    }
}
