/*
 * Data source given to the shell view model; the device argument defaults to null.
 */
package eu.dranovo.hackendebug.adb

class AdbShellRepository(
    device: AndroidDevice? = null
)
