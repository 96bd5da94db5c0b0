package eu.dranovo.hackendebug

/** Remembers the address and refreshes the connection control with the connected fastboot devices. */
internal fun MainActivity.refreshFastbootDevices(connectIP: String, connectPort: String) {
    preserveExplicitNoSelection = false
    // Throws NumberFormatException when the port is not a decimal integer.
    connectionControlViewModel.remember(connectIP, connectPort.toInt())

    // Only fastboot devices are passed on; an empty result still triggers the refresh.
    connectionControlViewModel.refreshConnectedDevices(
        connectedDevices
            .filter { device -> device.isFastboot }
    )
}
