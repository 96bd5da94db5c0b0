// Stand-in for Google Mobile Ads (not served by any registry): the state of one mediation adapter
// (none exists here, so the code only prints it).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
