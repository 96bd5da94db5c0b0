package eu.dranovo.hackendebug.ads

import android.util.Log

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Returns a copy of the list without native ads
 */
fun removeAds(list: List<Any>): List<Any> {
    // Keeps the order of the remaining items; the input list is not modified.
    val removed = ArrayList<Any>()
    list.forEach {
        if (it !is NativeAd)
            removed.add(it)
    }
    return removed
}

/**
 * Currently only logs when startFrom lies past the end of the list
 */
fun spreadAdsInList(startFrom: Int, list: List<Any>, ads: List<NativeAd>) {
    // On an empty list the bound is -1, so every non-negative startFrom logs.
    if (startFrom > list.size - 1) {
        Log.d("AdUtils", "startFrom > list.size - 1")
    }
}
