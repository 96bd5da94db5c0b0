/*
 * Holds three composable lambdas as top-level values, each created once and shared by every
 * caller, for icons and a close label in the forward dialog.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import eu.dranovo.hackendebug.R

internal val lambda1: @Composable() () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_remove_circle_outline_24_blue),
        contentDescription = "Remove forward/reverse",
        tint = colorResource(id = R.color.bgSelectedBlue)
    )
}

/**
 * The description text is passed as a literal rather than a string resource.
 */
internal val lambda2: @Composable() () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_featured_play_list_blue_24dp),
        contentDescription = "List current forwards/reverses",
        tint = colorResource(id = R.color.bgSelectedBlue)
    )
}

/**
 * Its RowScope receiver means it fits only slots that supply row content, such as a button's.
 */
internal val lambda3: @Composable() RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.but_close),
    )
}
