/*
 * Shows the session's shell result and the copy button when the result has non-whitespace text.
 */
package eu.dranovo.hackendebug.commands

import android.view.View

internal class ShellResultRefresh(
    private val activity: ShellActivity,
) {
    suspend fun execute() {
        val result: CharSequence = activity.shellSession.shellResult
        // A blank result leaves the previous text and the button visibility unchanged.
        if (result.isNotBlank()) {
            activity.binding.tvShellResult.text = result
            activity.binding.butCopyToClipboard.visibility = View.VISIBLE
        }
    }
}
