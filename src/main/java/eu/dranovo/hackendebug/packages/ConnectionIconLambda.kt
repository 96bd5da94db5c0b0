/*
 * Wraps an icon request for one package as a no-argument callback.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectionIconLambda(
    private val manager: TargetConnectionsManager,
    private val connection: ServerExecConnection,
    private val packageName: String
) : () -> Unit {
    override fun invoke() {
        // Runs on the IO dispatcher, so invoke returns at once without waiting for the icon.
        manager.scope.launch(Dispatchers.IO) {
            connection.requestIcon(packageName)
        }
    }
}
