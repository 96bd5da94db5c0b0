package eu.dranovo.hackendebug.processes

/**
 * Load state of one section of the process detail dialog.
 */
enum class DetailState {
    IDLE,
    LOADING,
    AVAILABLE,
    UNAVAILABLE
}
