// Stand-in for Google Mobile Ads (not served by any registry): the caller's listener for native ad
// loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
