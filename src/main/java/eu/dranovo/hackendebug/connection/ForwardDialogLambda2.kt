/*
 * Renders a single icon for listing the current forwards and reverses. It has no click handling or
 * layout of its own.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import eu.dranovo.hackendebug.R

@Composable
fun ForwardDialogLambda2() {
    // The contentDescription gives screen readers the meaning that the icon shows only visually.
    Icon(
        painter = painterResource(R.drawable.ic_featured_play_list_blue_24dp),
        contentDescription = "List current forwards/reverses",
        tint = colorResource(id = R.color.bgSelectedBlue)
    )
}
