/*
 * Replaces the unfiltered package list with a fresh load, then reapplies the current filter
 * settings and logs the counts. It also stops the pull-to-refresh spinner.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log
import androidx.lifecycle.lifecycleScope
import eu.dranovo.hackendebug.utils.TargetPackageInfo
import kotlinx.coroutines.isActive

/**
 * Populate the filtered adapter from loaded packages
 */
internal fun PackageFragment.applyLoadedPackages(packages: List<TargetPackageInfo>) {
    // Clearing first means no packages from an earlier load remain.
    unfilteredListItems.clear()
    unfilteredListItems.addAll(packages)

    applyFilter(filterStr, showSystemApps, showEnabledDisabled)

    Log.d(
        PackageFragment.TAG,
        "loaded packages list new=${packages.size} | after filter=${listItems.size}\""
    )
    Log.d(PackageFragment.TAG, "tstxy got packages(scope=${lifecycleScope.isActive})=$packages")
    // The ?. skips this when swipeRefreshLayout is null.
    swipeRefreshLayout?.isRefreshing = false

}
