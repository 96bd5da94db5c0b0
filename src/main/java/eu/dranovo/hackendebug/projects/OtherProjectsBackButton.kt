/*
 * Renders a back-arrow icon button that runs the supplied callback when clicked.
 */
package eu.dranovo.hackendebug.projects

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

private class OtherProjectsBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    fun Content() {
        // The click goes straight to onBack, and the button keeps no state of its own.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
