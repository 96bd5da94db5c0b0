/*
 * Runs commands that arrive in intents on a device through an AdbClient, handling one intent at a
 * time on the IntentService worker thread. onHandleIntent brackets each intent with
 * CriticalOperationTracker. Inside that, handleCriticalIntent raises the started flag, broadcasts
 * "started", and dispatches by action. It then broadcasts "finished" and clears the flag. Command
 * output flows through adbResultListener, which broadcasts it to this package and falls back to 20
 * KB chunks when a whole broadcast throws. onDestroy reads the started flag to choose between
 * forcing a process exit and just tearing down the adb client.
 */
package eu.dranovo.hackendebug.commands

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbCommand
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.ads.CriticalOperationTracker
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import java.io.File

class CommandProcessingService : IntentService("CommandProcessingService") {
    /**
     * Assigned only in the exec-command branch and never cleared, so later broadcasts, including
     * ad hoc results and "service finished", carry the last id seen.
     */
    private var currentCommandId: String? = null

    /**
     * True while an intent is being handled; onDestroy reads it from another thread, hence
     * volatile plus the lock.
     */
    @Volatile
    private var started = false
    private val lock = Any() // Lock object
    /**
     * Evaluated once per service instance, on first read; any Exception or library load failure leaves it false and
     * handling still goes ahead.
     */
    private val nativeInitialized by lazy {
        // Builtin commands are registered only when all three loads and Native.init() complete
        // without throwing; otherwise the shared map keeps whatever it held before.
        try {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("bugjaeger")

            (Native.init())
            initBuiltinCommands(this@CommandProcessingService)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            false
        }
    }
    /**
     * Built on first use; because onDestroy also calls it, destroying an instance that ran no
     * command still creates a client first.
     */
    private val adbClient by lazy {
        AdbClient(AdbServerService.getClientToken(this))
    }
    private val adbResultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            // A null result becomes an empty string, so every result broadcast carries key.result.
            val result = result ?: ""
            try {
                notifyStateChanged(
                    "eu.dranovo.hackendebug.full.action.command.result",
                    result,
                    false
                )
            } catch (ex: Exception) {
                Log.e(TAG, "Could not execute cmd $result e=$ex")
                // Chunking is by characters: a 51,200-character result goes out as 20,480, 20,480
                // and 10,240. Each chunk is sent with chunked=true, so a failing chunk is logged
                // rather than rethrown.
                val chunkSize = 20 * 1024 // 20KB
                val resultChunked = result.chunked(chunkSize)

                resultChunked.forEach { chunk ->
                    notifyStateChanged("eu.dranovo.hackendebug.full.action.command.result", chunk, true)
                    try {
                        Thread.sleep(100) // Sleep for 100ms between chunks
                    } catch (e: InterruptedException) {
                        // On interrupt the remaining chunks are dropped.
                        Thread.currentThread().interrupt() // Restore the interrupted status
                        return
                    }
                }

            }
        }
    }

    private fun execBuiltinCommand(command: AdbCommand, device: AndroidDevice?) {
        // The builtin command drives the client itself and reports through the shared listener.
        command.exec(adbResultListener, adbClient, device, this)
    }


    private fun execFile(device: AndroidDevice?, executableFilePath: String, deps: Array<String>?) {
        Log.d(TAG, "executing shell file $executableFilePath")

        // push command file
        adbClient.execAdbCommand(device, "push", executableFilePath, "/data/local/tmp")
        // push deps
        deps?.forEach {
            adbClient.execAdbCommand(device, "push", it, "/data/local/tmp")
        }
        // chmod command file
        val filename = File(executableFilePath).name.replace(" ", "\\ ")
        adbClient.execAdbCommand(device, "shell", "chmod 755 /data/local/tmp/$filename")
        // execute file
        adbClient.execAdbCommand(
            adbResultListener,
            device,
            "shell",
            "LD_LIBRARY_PATH=/data/local/tmp /data/local/tmp/$filename"
        )
    }

    companion object {
        private const val TAG = "CommandProcessingSer"
        /**
         * Shared by all service instances and keyed by getName(context); adding a command under an
         * existing name replaces it.
         */
        private val builtinCommands = HashMap<String, AdbCommand>()


        private fun initBuiltinCommands(context: Context) {
            // Cleared first so a later initialisation does not keep entries from an earlier one.
            builtinCommands.clear()
            BuiltinCommandsHolder.getBuiltins().forEach {
                addCommand(context, it)
            }
        }

        fun addCommand(context: Context, command: AdbCommand) {
            builtinCommands[command.getName(context)] = command
        }
    }

    private fun execUserShellCommand(device: AndroidDevice?, shellLines: Array<String>) {
        Log.d(TAG, "Executing ${TextUtils.join(" | ", shellLines)}")
        // Lines are sent in order, each as its own shell call, and every result goes to the
        // listener.
        shellLines.forEach {
            adbClient.execAdbCommand(adbResultListener, device, "shell", it)
        }
    }

    private fun handleCriticalIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }
        notifyStateChanged("eu.dranovo.hackendebug..fullaction.started.processing")
        // A native failure is only logged; dispatch still goes ahead.
        if (!nativeInitialized) {
            Log.d(TAG, "not able to initialize native part for command processing")
            logException(RuntimeException("not able to initialize native part for command processing"))
        }
        val action = intent!!.action!!
        Log.d(TAG, "Handling intent $action")
        if ("eu.dranovo.hackendebug.full.action.adhoc.command" == action) {
            execAdhocCommand(intent)
        } else if ("eu.dranovo.hackendebug.full.action.exec.command" == action) {
            try {
                val command = intent.getParcelableExtra<Command>("key.command")!!
                val commandId = command.id
                currentCommandId = commandId
                val userCommands = command.shellCommandLines
                val device = command.device
                val executableFilePath = command.executableFilePath
                val soDependencies = command.soDependencies

                // Precedence is builtin id first, then non-empty shell lines, then the executable
                // path. An unknown id that has both lines and a path runs only the lines.
                if (commandId != null) {
                    val cmd = builtinCommands[commandId]
                    if (cmd != null) {
                        Log.d(TAG, "Executing builtin command: $currentCommandId")
                        execBuiltinCommand(cmd, device)
                    } else {
                        when {
                            userCommands != null && userCommands.isNotEmpty() -> execUserShellCommand(
                                device,
                                userCommands
                            )

                            executableFilePath != null -> execFile(
                                device,
                                executableFilePath,
                                soDependencies
                            )

                            else -> Log.e(TAG, "Intent doesn't contain user commands")
                        }
                    }
                } else {
                    Log.e(TAG, "Command id missing")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, "could not exec: $currentCommandId..e=$ex")
                logException(ex)
                // The failure text reaches the UI as an ordinary result broadcast.
                adbResultListener.onAdbResult("error executing command: $ex")
            }
        }
        notifyStateChanged("eu.dranovo.hackendebug..fullaction.finished.processing")
        synchronized(lock) {
            started = false
        }
    }


    /**
     * Attaches the current command id when set and the result when non-null. It restricts delivery
     * to this app's package.
     */
    private fun notifyStateChanged(action: String, result: String? = null, chunked: Boolean = false) {
        Log.d(TAG, "notifyStateChanged $currentCommandId result=$result")
        try {
            val intent = Intent(action)
            currentCommandId?.let {
                intent.putExtra("key.command.id", it)
            }
            result?.let {
                intent.putExtra("key.result", it)
            }
            if (chunked) {
                // The chunked extra is present only on chunk broadcasts.
                intent.putExtra("key.result.CHUNKED", chunked)
            }
            sendBroadcast(
                intent
                    .setPackage(packageName)
            )
        } catch (ex: Exception) {
            // A whole result that cannot be sent is passed up so the caller can resend it in chunks.
            if (result != null && !chunked) throw ex
            ex.printStackTrace()
            logException(ex)
            // Posted to the main looper because this method runs on the worker thread.
            Handler(Looper.getMainLooper()).post {
                Utils.showLongToast(
                    applicationContext,
                    "Error updating UI. Check logs/retry."
                )
            }

        }

    }

    /**
     * Ad hoc intents bypass the id and builtins and run only shell lines; with no lines nothing
     * runs.
     */
    fun execAdhocCommand(intent: Intent) {
        val command = intent.getParcelableExtra<Command>("key.command")!!
        val userCommands = command.shellCommandLines
        val device = command.device
        if (userCommands != null) {
            Log.d(TAG, "tsts Executing $userCommands")
            execUserShellCommand(device, userCommands)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")
        notifyStateChanged("eu.dranovo.hackendebug.full.action.service.finished")
        // If handling is still in progress, the foreground notification is removed and the process
        // exits after 250 ms on a separate thread. In that case the adb client teardown below is
        // skipped.
        if (started) {
            synchronized(lock) {
                // Re-check while holding the lock
                if (started) {
                    Log.d(TAG, "forcing System.exit()")
                    try {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } catch (ex: Exception) {
                    }
                    Thread(Runnable {
                        Thread.sleep(250)
                        System.exit(0)
                        // Reached only if System.exit returns.
                        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
                    }).start()
                    return
                }
            }
        }
        // Otherwise the client is destroyed off the calling thread, and any error is only printed.
        Thread(Runnable {
            try {
                adbClient.destroyAdbClient()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }).start()
    }

    override fun onHandleIntent(intent: Intent?) {
        // The finally keeps begin and end paired even when handling throws.
        CriticalOperationTracker.begin()
        try {
            handleCriticalIntent(intent)
        } finally {
            CriticalOperationTracker.end()
        }
    }

    override fun onTimeout(startId: Int) {
        // Both timeout overloads stop the service through the same helper before delegating to
        // super.
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }
}
