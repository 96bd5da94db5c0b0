package eu.dranovo.hackendebug.commands

private suspend fun CommandsFragment.removeSavedCommand(commandId: String) {
    // requireContext throws IllegalStateException if the fragment is not attached.
    val context = requireContext()
    removeCommand(context, commandId)
}
