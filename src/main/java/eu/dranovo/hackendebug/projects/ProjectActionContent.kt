/*
 * Lays out a project's action content: its localized action label, an 8 dp gap, then an 18 dp link
 * icon.
 */
package eu.dranovo.hackendebug.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dranovo.hackendebug.R

private class ProjectActionContent(
    private val project: OtherProject
) {
    @Composable
    fun RowScope.Content() {
        // The label comes from the string resource id that the project carries.
        Text(stringResource(project.actionLabelRes))
        Spacer(Modifier.width(8.dp))
        Icon(
            painterResource(R.drawable.ic_link_black_24dp),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
