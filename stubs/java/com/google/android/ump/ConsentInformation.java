// Stand-in for Google UMP consent (not served by any registry): the user's consent state: consent
// is not required, so ads may always be requested.
package com.google.android.ump;

public final class ConsentInformation {
    ConsentInformation() {
    }

    public boolean canRequestAds() {
        return true;
    }
}
