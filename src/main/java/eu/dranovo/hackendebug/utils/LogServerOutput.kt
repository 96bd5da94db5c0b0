/*
 * Prints each line of server output to the debug log with a marker prefix.
 */
package eu.dranovo.hackendebug.utils

import android.util.Log

internal val logServerOutput: (String) -> Unit = { consume: String -> Log.d(ServerExecConnection2.TAG, ">>>>>$consume") }
