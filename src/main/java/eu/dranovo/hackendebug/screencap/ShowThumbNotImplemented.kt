/*
 * Calling this throws Kotlin's NotImplementedError, which ends the caller's flow unless caught.
 */
package eu.dranovo.hackendebug.screencap

internal fun showThumbNotImplemented() {
    TODO("no implemented showing thumb")
}
