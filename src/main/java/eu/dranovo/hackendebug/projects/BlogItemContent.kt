/*
 * Wraps a blog-open callback so that a lazy list item can render a BlogCard that calls it.
 */
package eu.dranovo.hackendebug.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BlogItemContent(
    private val onOpenBlog: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        BlogCard(onOpen = onOpenBlog)
    }
}
