// Stand-in for Google Mobile Ads (not served by any registry): the result of initialisation: the
// state of each mediation adapter, keyed by its class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
