/*
 * Turns each forward/reverse operation into an adb argument array and hands it, with the context
 * and device, to adbCommandProcessor.exec, returning that call's output string unchanged. The
 * methods keep no state of their own between calls.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.util.Log
import eu.dranovo.hackendebug.adb.AndroidDevice

/**
 * Repository for managing individual forward/reverse operations.
 *
 * Implements all reverse/forward commands
 */
class ForwardReverseRepository(val adbCommandProcessor: AdbCommandProcessor) {

    /**
     * Forward socket
     */
    suspend fun forward(context: Context?, device: AndroidDevice?, local: String, remote: String): String {

        Log.d("tst", "tst performing command local=$local | remote=$remote")

        // Builds adb forward local remote, e.g. local tcp:8080 and remote tcp:80 give the
        // arguments forward tcp:8080 tcp:80.
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("forward", local, remote))
    }

    /**
     * List active socket forward configurations
     */
    suspend fun listForward(context: Context?, device: AndroidDevice?): String {
        // The --list output is returned raw, and the model substitutes a message when it is empty.
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("forward", "--list"))
    }

    /**
     * List active socket reverse configurations
     */
    suspend fun listReverse(context: Context?, device: AndroidDevice?): String {
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("reverse", "--list"))
    }

    /**
     * Remove all socket forward configurations
     */
    suspend fun removeForward(context: Context?, device: AndroidDevice?): String {
        // --remove-all drops every forward entry, and no method here removes a single one.
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("forward","--remove-all"))
    }

    /**
     * Remove all socket reverse configurations
     */
    suspend fun removeReverse(context: Context?, device: AndroidDevice?): String {
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("reverse","--remove-all"))
    }

    /**
     * Reverse socket
     */
    suspend fun reverse(context: Context?, device: AndroidDevice?, remote: String, local: String): String {
        // Arguments stay in remote-then-local order, and the model passes its first field as
        // remote.
        return adbCommandProcessor.exec(
            context,
            device,
            arrayOf("reverse", remote, local))
    }
}
