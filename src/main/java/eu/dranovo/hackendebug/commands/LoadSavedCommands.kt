/*
 * Fragment wrapper that passes its context to the context-taking overload.
 */
package eu.dranovo.hackendebug.commands

private suspend fun CommandsFragment.loadSavedCommands(): List<Command> {
    val context = requireContext()
    return loadSavedCommands(context)
}
