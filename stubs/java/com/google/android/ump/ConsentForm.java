// Stand-in for Google UMP consent (not served by any registry): a consent form; none is ever shown,
// only its dismissal listener is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
