/*
 * Shows the localized close label as Text. As a RowScope extension, it can be called only inside
 * row-scoped content, such as a button's.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.dranovo.hackendebug.R

@Composable
fun RowScope.ForwardDialogLambda3() {
    Text( text = stringResource(
        id = R.string.but_close
    )
    )
}
