/*
 * Supplies a new Compose MutableState<String> seeded with the forward string on each call, so
 * every caller gets its own independent state.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class InitialSelectionState(private val forward: String) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf(
            value = forward
        )
}
