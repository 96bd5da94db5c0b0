/*
 * Runs shell commands on a device through an ADB client and returns their output, exit code and
 * timeout or truncation state as a ProcessShellResult. A mutex lets only one command run at a
 * time. Each command is wrapped so the shell prints an exit marker, which is parsed out of the
 * stream. The open connection is kept in an atomic reference so cancelActive can disconnect it
 * from another caller. listProcesses builds on execute and falls back to a plain ps.
 */
package eu.dranovo.hackendebug.processes

import android.content.Context
import android.os.SystemClock
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProcessRepository(context: Context) {
    private val applicationContext = context.applicationContext
    /**
     * The client and its token are created only when the first command runs; close checks
     * isInitialized so that it never creates a client just to close it.
     */
    private val adbClientDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AdbClient2(AdbServerService.getClientToken(applicationContext))
    }
    private val commandMutex = Mutex()
    /**
     * Holds the running command's connection, or null when none is running.
     */
    private val activeConnection = AtomicReference<ShellConnection?>()

    private val adbClient: AdbClient2 by adbClientDelegate

    fun cancelActive() {
        val connection = activeConnection.getAndSet(null) ?: return
        // The disconnect runs on the IO dispatcher, so the caller never performs the disconnect
        // itself.
        Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable { connection.disconnect() })
    }

    fun close() {
        cancelActive()

        if (adbClientDelegate.isInitialized()) {
            adbClient.close()
        }
    }

    /**
     * The lock is held for the whole run, so activeConnection never refers to more than one
     * command.
     */
    suspend fun execute(
        device: AndroidDevice?,
        command: String,
        timeoutMillis: Int = DETAIL_TIMEOUT_MS,
        maxChars: Int = MAX_OUTPUT_CHARS
    ): ProcessShellResult = commandMutex.withLock {
        withContext(Dispatchers.IO) {
            // Line breaks around the marker are optional in the match, so removing the marker does
            // not leave extra blank lines; group 1 captures a signed exit code.
            val exitRegex = Regex(
                "(?:\\r?\\n)?" + Regex.escape("__BJ_PROCESS_EXIT_") + "(-?\\d+)__(?:\\r?\\n)?"
            )
            val output = StringBuilder()
            // Last few characters of the stream, so the exit marker is found even when output is truncated
            val tail = StringBuilder()
            var truncated = false
            val startedAt = SystemClock.elapsedRealtime()
            var connection: ShellConnection? = null
            try {
                // Wrap the command so the shell prints its exit status after the output
                val wrappedCommand = "($command); __bj_process_ec=\$?; printf '\\n__BJ_PROCESS_EXIT_%s__\\n' \"\$__bj_process_ec\""
                connection = adbClient.exec(device, "shell", wrappedCommand)
                activeConnection.set(connection)
                connection.read(timeoutMillis) { chunk ->
                    tail.append(chunk)
                    // Keeps only the newest 128 characters: a 200-character tail loses its first
                    // 72.
                    if (tail.length > MARKER_TAIL_CHARS) {
                        tail.delete(0, tail.length - MARKER_TAIL_CHARS)
                    }
                    // With maxChars 10, output 8 and a 5-character chunk, only 2 characters are
                    // appended and truncated is set.
                    if (output.length < maxChars) {
                        val remaining = maxChars - output.length
                        output.append(chunk.take(remaining))
                        if (chunk.length > remaining) {
                            truncated = true
                        }
                    } else {
                        truncated = true
                    }
                }

                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // The tail is checked when the marker fell past maxChars and was never copied into
                // output.
                val match = exitRegex.find(output) ?: exitRegex.find(tail)
                val exitCode = match?.groupValues?.get(1)?.toIntOrNull()
                val cleanedOutput = exitRegex.replace(output.toString(), "").trimEnd()
                when {
                    exitCode != null -> ProcessShellResult(cleanedOutput, exitCode, truncated = truncated)
                    // With no marker, a run that ended within 100 ms of the limit is reported like
                    // a socket timeout: with an 8000 ms limit, 7950 ms counts.
                    elapsed >= timeoutMillis - TIMEOUT_TOLERANCE_MS ->
                        ProcessShellResult(cleanedOutput, null, true, truncated)
                    else -> ProcessShellResult(
                        cleanedOutput,
                        null,
                        truncated = truncated,
                        error = "Command ended without an exit status"
                    )
                }
            } catch (e: SocketTimeoutException) {
                // This output is returned as read, with the marker text left in.
                ProcessShellResult(output.toString(), null, true, truncated)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of becoming an error
                // result.
                throw e
            } catch (e: Exception) {
                ProcessShellResult(
                    output.toString(),
                    null,
                    truncated = truncated,
                    error = e.message ?: e.javaClass.simpleName
                )
            } finally {
                // The field is cleared only if it still holds this connection, since cancelActive
                // may already have taken it.
                activeConnection.compareAndSet(connection, null)
                connection?.disconnect()
            }
        }
    }

    /**
     * The column-selecting ps is tried first. Plain ps runs if that attempt failed or
     * ProcessParser found no rows in its output.
     */
    suspend fun listProcesses(device: AndroidDevice?): ProcessShellResult {
        val firstAttempt = execute(
            device = device,
            command = "ps -A -o USER,PID,PPID,RSS,VSZ,STAT,NAME",
            timeoutMillis = LIST_TIMEOUT_MS
        )
        val firstAttemptParsed = withContext(Dispatchers.Default) {
            ProcessParser.parsePs(firstAttempt.output).isNotEmpty()
        }
        if (firstAttempt.succeeded && firstAttemptParsed) {
            return firstAttempt
        }

        return execute(
            device = device,
            command = "ps",
            timeoutMillis = LIST_TIMEOUT_MS
        )
    }

    private companion object {
        /**
         * The limits are in milliseconds and the sizes in characters.
         */
        const val DETAIL_TIMEOUT_MS = 10_000
        const val LIST_TIMEOUT_MS = 8_000
        const val MARKER_TAIL_CHARS = 128
        const val MAX_OUTPUT_CHARS = 1_000_000
        const val TIMEOUT_TOLERANCE_MS = 100L
    }
}
