// Stand-in for Google Mobile Ads (not served by any registry): what a loaded ad says about its
// source.
package com.google.android.gms.ads;

public interface ResponseInfo {
    String getMediationAdapterClassName();
}
