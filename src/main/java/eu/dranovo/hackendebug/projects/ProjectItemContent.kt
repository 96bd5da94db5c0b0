package eu.dranovo.hackendebug.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ProjectItemContent(
    private val items: List<OtherProject>,
    private val onOpenProject: (OtherProject) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index is read straight from items, so an index past the end throws.
        val project = items[index]
        // Keep the same click callback across recompositions while the project and handler are unchanged
        val onClick = remember(onOpenProject, project) { { onOpenProject(project) } }
        ProjectCard(project = project, onOpen = onClick)
    }
}
