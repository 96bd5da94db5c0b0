/*
 * Draws the Bluetooth icon for the forward/reverse toggle as a composable function object. The
 * selection flag is fixed at construction, so the tint only changes when a new instance is built.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import eu.dranovo.hackendebug.R

/** Bluetooth icon, tinted blue when forward is selected and light gray otherwise. */
internal class ForwardDialogButtonIcon(
    private val forwardSelected: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painterResource(R.drawable.ic_baseline_bluetooth_connected_24_blue),
            "Insert forward arguments for Bluetooth debugging",
            modifier = Modifier
                .testTag(stringResource(R.string.tag_but_bluetooth_forward)),
            tint = if (forwardSelected) colorResource(R.color.bgSelectedBlue) else Color.LightGray
        )
    }
}
