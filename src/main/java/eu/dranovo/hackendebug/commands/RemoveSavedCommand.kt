/*
 * Deletes a saved command's files by forwarding the fragment context and id to removeCommand.
 */
package eu.dranovo.hackendebug.commands

internal suspend fun CommandsFragment.removeCommandFiles(commandId: String?) {
    val context = requireContext()
    removeCommand(context, commandId)
}
