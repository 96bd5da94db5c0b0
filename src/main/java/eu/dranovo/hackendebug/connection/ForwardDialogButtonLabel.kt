/*
 * Supplies the content of the forward/reverse button as a RowScope lambda object. The string
 * resource is chosen from the selection flag fixed at construction, and the row scope argument is
 * unused.
 */
package eu.dranovo.hackendebug.connection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import eu.dranovo.hackendebug.R

/** Forward/reverse button label: localized text in small caps. */
internal class ForwardDialogButtonLabel(
    private val forwardSelected: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = stringResource(if (forwardSelected) R.string.but_forward else R.string.but_reverse),
            fontSize = 18.sp,
            style = MaterialTheme.typography.button.copy(
                fontFeatureSettings = "c2sc, smcp"
            )
        )
    }
}
