/*
 * Suspends until recordAskedForReview, given the bound activity, returns.
 */
package eu.dranovo.hackendebug

import eu.dranovo.hackendebug.utils.recordAskedForReview

class AskForReviewTask(private val activity: MainActivity) {
    suspend fun recordReview() {
        recordAskedForReview(activity)
    }
}
