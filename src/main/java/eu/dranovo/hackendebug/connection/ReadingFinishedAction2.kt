/*
 * Delegating action: every invoke simply runs the onFinishedReadingResult function it was given.
 */
package eu.dranovo.hackendebug.connection

class ReadingFinishedAction2(
    private val onFinishedReadingResult: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFinishedReadingResult()
    }

}
