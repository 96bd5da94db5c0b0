/*
 * Flags in isShow whether an AppBarLayout is fully collapsed by comparing each offset against its
 * scroll range.
 */
package eu.dranovo.hackendebug

import com.google.android.material.appbar.AppBarLayout

internal class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
    var scrollRange = -1
    var isShow = false

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (scrollRange == -1) {
            scrollRange = appBarLayout.totalScrollRange
        }
        // For example, a range of 200 and an offset of -200 sum to zero, which means collapsed.
        if (scrollRange + verticalOffset == 0) {
            isShow = true
        } else if (isShow) {
            isShow = false
        }
    }
}
