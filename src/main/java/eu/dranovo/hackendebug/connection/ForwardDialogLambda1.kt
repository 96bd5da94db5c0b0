/*
 * Renders a single icon for removing a forward or reverse. It has no click handling or layout of
 * its own.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import eu.dranovo.hackendebug.R

@Composable
fun ForwardDialogLambda1() {
    // The tint recolors the drawable with the bgSelectedBlue color resource.
    Icon(
        painter = painterResource(R.drawable.ic_baseline_remove_circle_outline_24_blue),
        contentDescription = "Remove forward/reverse",
        tint = colorResource(id = R.color.bgSelectedBlue)
    )
}
