/*
 * Returns at once without side effects, so callers may invoke it freely.
 */
package eu.dranovo.hackendebug.screencap

internal fun onResumeNoOp() {
    // nothing
}
