/*
 * Wraps a () -> Unit and calls it once, unchanged, on each invoke.
 */
package eu.dranovo.hackendebug.connection

class ReadingFinishedAction(
    private val onFinishedReadingResult: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFinishedReadingResult()
    }

}
