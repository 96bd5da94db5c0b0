// Stand-in for Google Mobile Ads (not served by any registry): the listener told when the ads SDK
// has initialised.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
