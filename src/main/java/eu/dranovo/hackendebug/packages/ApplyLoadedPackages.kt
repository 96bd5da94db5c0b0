package eu.dranovo.hackendebug.packages

import android.util.Log
import eu.dranovo.hackendebug.utils.TargetPackageInfo

/**
 * Replaces the list with the loaded packages unless it already holds labelled items.
 */
class ApplyLoadedPackages(private val fragment: PackageFragment, private val packages: List<TargetPackageInfo>) {
    suspend fun perform() {
        // if the list already contains items with a label - ignore
        // this list

        if (fragment.unfilteredListItems.any { !it.label.isBlank() })
            return

        fragment.apply {
            // Clearing first keeps repeated loads from duplicating entries.
            unfilteredListItems.clear()

            unfilteredListItems.addAll(packages)

            // filter list
            applyFilter(filterStr, showSystemApps, showEnabledDisabled)

            // finish Swipe refresh layout
            swipeRefreshLayout?.isRefreshing = false
        }

        Log.d(PackageFragment.TAG, "loaded packages list legacy=${packages.size} | after filter=${fragment.listItems.size}")
    }
}
