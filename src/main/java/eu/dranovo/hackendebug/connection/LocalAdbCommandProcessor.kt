/*
 * Runs an adb command on the given device through an AdbClient created with the client token from
 * AdbServerService, and returns the command's text output.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.util.Log

import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice

class LocalAdbCommandProcessor: AdbCommandProcessor {
    override suspend fun exec(context: Context?, device: AndroidDevice?, args: Array<String>): String {
        // A null context throws NullPointerException here, so callers must pass one even though
        // the parameter is nullable.
        val clientToken = AdbServerService.getClientToken(context!!)
        // A null command result becomes an empty string.
        val output = AdbClient(clientToken).execAdbCommand(device, *args) ?: ""
        Log.d("tst", "tst performing command on device=$device | result = $output")
        return output
    }
}
