// Stand-in for Google Mobile Ads (not served by any registry): the options of a native ad load; the
// code sets none.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
