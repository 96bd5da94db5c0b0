/*
 * Groups one detail section's state and texts; the defaults give an IDLE section with every string
 * empty.
 */
package eu.dranovo.hackendebug.processes

data class ProcessDetailSection(
    val state: DetailState = DetailState.IDLE,
    val summary: String = "",
    val rawOutput: String = "",
    val explanation: String = ""
)
