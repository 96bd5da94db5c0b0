package eu.dranovo.hackendebug.connection

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** First adb argument: local socket on forward, remote on reverse. */
internal class ForwardDialogFirstArgLabel(
    private val selected: MutableState<String>,
    private val forward: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any selection other than forward counts as reverse, so it is labelled remote.
        Text(if (selected.value == forward) "local" else "remote")
    }
}
