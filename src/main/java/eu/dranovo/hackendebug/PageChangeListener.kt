/*
 * On each ViewPager page selection with an adapter set, sets both toolbars' titles to the current
 * item's title, logs it as a screen, resets the FAB for the position and refreshes the menu, while
 * interstitials wait until pager restoring is finished.
 */
package eu.dranovo.hackendebug

import androidx.viewpager.widget.ViewPager

internal class PageChangeListener(private val activity: MainActivity) :
    ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        val pagerAdapter = activity.pagerAdapter
        if (pagerAdapter != null) {
            val toolbar = activity.toolbar
            val collapsingToolbarLayout = activity.collapsingToolbarLayout
            val fabButton = activity.fabButton

            val title = pagerAdapter.getPageTitle(activity.pager.currentItem)
            val tabScreen = title?.toString() ?: ""
            toolbar?.title = tabScreen
            collapsingToolbarLayout?.title = tabScreen
            activity.logFirebaseScreen(tabScreen)
            fabButton?.hide()
            activity.configureFapButton(position)

            // main menu refers to current tab, update it
            activity.invalidateOptionsMenu()
            // Skips the interstitial during and before the first restore, so putting back a saved
            // tab never requests one.
            if (!activity.hasCompletedInitialPagerRestore || activity.isRestoringPagerState) {
                return
            }
            activity.requestInterstitial(pagerAdapter.getPageTitle(position)?.toString() ?: "")
        }
    }
}
