/*
 * Puts the global progress overlay on screen with the connecting text and the address; its
 * callback only logs and throws RuntimeException.
 */
package eu.dranovo.hackendebug

import android.util.Log

import eu.dranovo.hackendebug.utils.GlobalProgressDialog

/** Shows the global “connecting” progress overlay for the given address. */
internal fun MainActivity.showConnectingProgress(ip: String, port: String) {
    GlobalProgressDialog.show(
        supportFragmentManager,
        getString(R.string.connecting_progress) + "\n$ip:$port",
        this,
        { _, _ ->
            Log.d(MainActivity.TAG, "Ignoring...connections times out by itself")
            throw RuntimeException("Interrupted")
        }
    )
}
