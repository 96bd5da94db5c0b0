/*
 * Maps a list index to the key that the supplied lambda computes for that project.
 */
package eu.dranovo.hackendebug.projects

internal class ProjectKeyFunction(
    private val key: (OtherProject) -> Any,
    private val items: List<OtherProject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
