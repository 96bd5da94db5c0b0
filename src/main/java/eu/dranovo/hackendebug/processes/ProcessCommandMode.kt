package eu.dranovo.hackendebug.processes

/**
 * How privileged process commands are run: as is, through `su -c`, or through `sudo`. Declaration
 * order is the order of the command mode dialog.
 */
enum class ProcessCommandMode {
    STANDARD,
    SU,
    SUDO
}
