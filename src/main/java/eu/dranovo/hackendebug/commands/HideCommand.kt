/*
 * Hides a built-in command by recording it through HiddenBuiltInHandler, reloads the command list,
 * then shows a snackbar on how to unhide it.
 */
package eu.dranovo.hackendebug.commands

import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.prefs.HiddenBuiltInHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CommandsFragment.hideCommand(command: Command?) {
    // Store the hidden state off the main thread, then refresh the list
    withContext(Dispatchers.IO) {
        val context = requireContext()
        // Uses the same prefs name and key that loadBuiltIns reads, so the reloaded list leaves
        // this command out. A null command throws here.
        HiddenBuiltInHandler(context, "main_command_prefs", "key_hidden_commands") .also { h ->
            h.setHidden(command!!)
        }
    }
    loadCommandList()
    Snackbar.make(requireView(), getString(R.string.info_how_to_unhide_builtin_command), Snackbar.LENGTH_SHORT).show()
}
