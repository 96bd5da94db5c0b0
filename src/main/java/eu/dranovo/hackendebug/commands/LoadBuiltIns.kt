/*
 * Builds the built-in command list, minus those recorded as hidden by hideCommand.
 */
package eu.dranovo.hackendebug.commands

import eu.dranovo.hackendebug.prefs.HiddenBuiltInHandler

internal suspend fun CommandsFragment.loadBuiltIns(): List<Command> {
    // requireContext throws if the fragment is not attached.
    val context = requireContext()
    return HiddenBuiltInHandler(context, "main_command_prefs", "key_hidden_commands")
            .filter(BuiltinCommandsHolder.getBuiltins().map { const ->
                Command().also {
                    // Only the id is set, from the context-dependent name.
                    it.id = const.getName(context)
                }
            })
}
