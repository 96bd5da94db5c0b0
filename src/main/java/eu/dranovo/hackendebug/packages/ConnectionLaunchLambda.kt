/*
 * Wraps a package-info request as a no-argument callback.
 */
package eu.dranovo.hackendebug.packages

import eu.dranovo.hackendebug.utils.ServerExecConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectionLaunchLambda(
    private val manager: TargetConnectionsManager,
    private val connection: ServerExecConnection
) : () -> Unit {
    override fun invoke() {
        // Runs on the IO dispatcher, so invoke returns before the request finishes.
        manager.scope.launch(Dispatchers.IO) {
            connection.requestPackageInfo()
        }
    }
}
