/*
 * Singleton package-list callback used by DeviceReconnect, which logs only the list size and keeps
 * no entries.
 */
package eu.dranovo.hackendebug.packages

import android.util.Log

import eu.dranovo.hackendebug.utils.TargetPackageInfo

internal object PackageListLogger : (List<TargetPackageInfo>) -> Unit {
    override fun invoke(pkgs: List<TargetPackageInfo>) {
        Log.d(TargetConnectionsManager.TAG, "Got package list after device connected: ${pkgs.size}")
    }
}
