/*
 * Moves the pager to a saved item while the restoring flag is set, so selection callbacks skip
 * interstitials, then marks the first restore done and resets the FAB.
 */
package eu.dranovo.hackendebug

class PagerRestoreTask(private val activity: MainActivity, private val itemIdx: Int) {
    fun restore() {
        activity.isRestoringPagerState = true
        try {
            activity.pager.currentItem = itemIdx
            // Selecting the page already shown fires no callback, so page 0 is dispatched by hand.
            if (activity.pager.currentItem == 0) {
                activity.pageChangeListener.onPageSelected(0)
            }
        } finally {
            activity.isRestoringPagerState = false
            activity.hasCompletedInitialPagerRestore = true
        }
        activity.logFirebaseScreen(activity.pagerAdapter?.getPageTitle(activity.pager.currentItem).toString() + "")
        try {
            activity.fabButton!!.hide()
            activity.configureFapButton(activity.pager.currentItem)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
