/*
 * Labels the second argument field by comparing the shared selection with the forward value. Any
 * selection other than forward shows local.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Second adb argument: remote on forward, local on reverse. */
internal class ForwardDialogSecondArgLabel(
    private val selected: MutableState<String>,
    private val forward: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (selected.value == forward) "remote" else "local")
    }
}
