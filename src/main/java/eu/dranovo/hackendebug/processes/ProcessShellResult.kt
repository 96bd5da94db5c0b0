/*
 * Holds captured shell output, exit code and failure flags.
 */
package eu.dranovo.hackendebug.processes

/**
 * Result from a process shell command.
 */
data class ProcessShellResult(
    val output: String,
    val exitCode: Int?,
    val timedOut: Boolean = false,
    val truncated: Boolean = false,
    val error: String? = null,
) {
    /**
     * Requires exit code 0, no timeout and no error; truncation is ignored.
     */
    val succeeded: Boolean
        get() = !timedOut && error == null && exitCode == 0
}
