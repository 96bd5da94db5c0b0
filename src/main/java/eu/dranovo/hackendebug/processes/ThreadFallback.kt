/*
 * Reports that a fallback is needed when the command failed or printed fewer than two lines.
 */
package eu.dranovo.hackendebug.processes

internal fun needsFallback(result: ProcessShellResult): Boolean {
    return !result.succeeded || result.output.lineSequence().count() < 2
}
