package eu.dranovo.hackendebug.connection

import androidx.compose.runtime.MutableState

/** Store the new forward/reverse selection and report whether forward is selected. */
internal class ForwardDialogSelectionChanged(
    private val selected: MutableState<String>,
    private val onForwardSelected: (Boolean) -> Unit,
    private val forward: String
) : (String) -> Unit {
    override fun invoke(value: String) {
        // State is written first, so the callback compares the new value; true only when it equals
        // forward.
        selected.value = value
        onForwardSelected(selected.value == forward)
    }
}
