/*
 * Turns a per-project content-type lambda into an index lookup over the given list.
 */
package eu.dranovo.hackendebug.projects

internal class ProjectContentTypeFunction(
    private val contentType: (OtherProject) -> Any?,
    private val items: List<OtherProject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
