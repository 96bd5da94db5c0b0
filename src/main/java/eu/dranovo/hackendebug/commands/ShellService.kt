/*
 * Runs one interactive adb shell and sends everything it prints to this app's own package as
 * ACTION_COMMAND_RESULT broadcasts. onStartCommand opens the shell on an IO coroutine, optionally
 * sends a cd into an initial directory, then reads output until the shell exits. Commands arrive
 * as ACTION_EXEC_SHELL_COMMAND broadcasts, which cmdReceiver passes to processCommand to write
 * into the current connection. shellConnection and shellJobRunning are shared by these coroutines
 * and keep a second shell from opening. When the reading coroutine ends for any reason, it clears
 * that state and stops the service.
 */
package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import eu.dranovo.hackendebug.Native
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.adb.ShellConnection
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service that runs an interactive shell connection and relays its output as broadcasts
 */
class ShellService : Service() {
    /**
     * Set only once the shell is open. It is null before that, and again after the shell ends or a
     * write fails; commands that arrive while it is null are dropped.
     */
    @Volatile private var shellConnection: ShellConnection? = null

    /**
     * True from the moment a shell coroutine is launched until its finally block has run.
     */
    @Volatile private var shellJobRunning = false

    companion object {
        val TAG = "ShellService"

        /**
         * Result intents set this package, so only receivers inside the app get the output.
         */
        internal val ACTION_EXEC_SHELL_COMMAND = "ShellService.exec.shell.command"
        internal val ACTION_COMMAND_RESULT = "ShellService.command.result"
    }

    /**
     * Created on first use inside the shell coroutine, because the client token needs the service
     * as Context.
     */
    private val adbClient2 by lazy { AdbClient2(AdbServerService.getClientToken(this)) }

    private val serviceJob = Job()
    /**
     * Shell work switches to IO, and status notices return to Main. Cancelling this scope in
     * onDestroy cancels every launched coroutine.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val adbListener = object :
        AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "shell result=" + result)
            // A null result becomes an empty string, so a broadcast is still sent.
            val txt = result ?: ""
            try {
                // Try to send.
                val resIntent = Intent(ACTION_COMMAND_RESULT)
                resIntent.putExtra("key.result", txt)
                resIntent.setPackage(this@ShellService.packageName)
                this@ShellService.sendBroadcast(resIntent)
            } catch (e: Exception) {
                // If the single send throws, the text is resent in pieces of 10*1024 = 10240
                // characters. For example, 25000 characters go out as 10240, 10240 and 4520.
                e.logException()
                // On failure, resend in chunks of 10K.
                val size = 10*1024
                txt.chunked(size).forEach { chunk ->
                    val resIntentSplit = Intent(ACTION_COMMAND_RESULT)
                    resIntentSplit.putExtra("key.result", chunk)
                    resIntentSplit.setPackage(this@ShellService.packageName)
                    this@ShellService.sendBroadcast(resIntentSplit)
                }
            }
        }
    }
    
    // Forwards shell output as result broadcasts
    private val shellOutputListener = { output: String ->
        try {
            // Carries both raw shell output and the bracketed status notices to the same result
            // action.
            val resIntent = Intent(ACTION_COMMAND_RESULT)
            resIntent.putExtra("key.result", output)
            resIntent.setPackage(this@ShellService.packageName)
            sendBroadcast(resIntent)
        } catch (e: Exception) {
            e.logException()
            // Chunking fallback
            val size = 10*1024
            // Empty output chunks to an empty list, so the fallback then sends nothing.
            output.chunked(size).forEach { chunk ->
                val resIntentSplit = Intent(ACTION_COMMAND_RESULT)
                resIntentSplit.putExtra("key.result", chunk)
                resIntentSplit.setPackage(this@ShellService.packageName)
                sendBroadcast(resIntentSplit)
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Intents with other actions are
     * ignored.
     */
    val cmdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.also {
                if (intent.action == ACTION_EXEC_SHELL_COMMAND) {
                    Log.d(TAG, "Handling intent " + intent)
                    processCommand(intent)
                }
            }
        }
    }

    /**
     * Drops a backslash only when it precedes one of the listed characters. Other backslashes, and
     * a trailing lone one, are kept. For example, "My\ Dir\(1\)" becomes "My Dir(1)", while "a\b"
     * stays unchanged.
     */
    private fun decodeLegacyEscapedPath(path: String): String {
        val result = StringBuilder(path.length)
        var index = 0
        while (index < path.length) {
            val ch = path[index]
            if (ch == '\\' && index + 1 < path.length) {
                val next = path[index + 1]
                if (next in "\\()*+?\"'&#/ \t\r\n") {
                    result.append(next)
                    index += 2
                    continue
                }
            }
            result.append(ch)
            index++
        }
        return result.toString()
    }

    /**
     * The write runs on IO so the receiver's thread does not wait on the connection. An intent
     * without the command extra does nothing.
     */
    private fun processCommand(intent: Intent?) {
        serviceScope.launch(Dispatchers.IO) {
            try {
                val command = intent?.getStringExtra("key.command")
                if (command != null) {
                    Log.d(TAG, "received shell command: ${command}");
                    shellConnection?.write(command)
                    Log.d(TAG, "Done writing command: ${command}");
                }
            }
            catch (e: Exception){
                e.printStackTrace()
                e.logException()
                
                // The error notice reaches listeners through the same broadcast path as normal
                // output.
                withContext(Dispatchers.Main) {
                    shellOutputListener("\n[Connection Error: ${e.message}]\n")
                }

                // If error, disconnect
                shellConnection?.disconnect()
                // Clearing it after a failed write lets a later start command open a fresh shell
                // once the current one has ended. Without a connection, commands are silently dropped.
                shellConnection = null
            }
        }
    }
    /**
     * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
     * reopen. For example, it's becomes 'it'\''s'.
     */
    private fun quoteShellArgument(value: String): String {
        return "'${value.replace("'", "'\\''")}'"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        Native.init()
        
        val inf = IntentFilter(ACTION_EXEC_SHELL_COMMAND)
        
        this.apply { regRec(cmdReceiver, inf) }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        this.unregisterReceiver(cmdReceiver)

        Log.d(TAG, "ShellService destroying. Disconnecting shell.")
        serviceScope.cancel()
        // Disconnecting on a separate thread keeps onDestroy from waiting on it, since the scope
        // is already cancelled.
        Thread { shellConnection?.disconnect() }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action=" + intent?.action + " " + intent)

        // Extract device from intent
        var device : AndroidDevice? = null
        // The device stays null when the extra is absent, and null is then passed to
        // openInteractiveShell.
        intent?.let {
            if (it.hasExtra("key.android.device")) {
                device = it.getParcelableExtra<AndroidDevice>("key.android.device")
            }
        }

        // Start shell connection if not already running
        if (shellConnection == null && !shellJobRunning) {
            // Set before launching, so a second start command that arrives before shellConnection
            // is assigned does not open another shell.
            shellJobRunning = true
            Log.d(TAG, "Starting new shell connection for device: $device")
            
            serviceScope.launch(Dispatchers.IO) {
                try {
                    withContext(Dispatchers.Main) {
                        shellOutputListener("\n\n+++++++++++++>\nStarting shell with target $device\n<+++++++++++++\n\n")
                    }
                    
                    // Open interactive shell
                    val connection = adbClient2.openInteractiveShell(device)
                    // Assigned before the cd is sent, so commands that arrive from this point on
                    // go to this connection.
                    shellConnection = connection

                    // Change to initial directory if provided
                    intent?.run { this.getStringExtra("shell.initial.directory") }?.let { initialDir ->
                        connection.write("cd ${quoteShellArgument(decodeLegacyEscapedPath(initialDir))}")
                    }

                    // Read output until the shell exits
                    val exitCode = connection.read { output ->
                         shellOutputListener(output)
                    }
                    
                    // read returns only after the shell ends, so this runs once per shell.
                    Log.d(TAG, "Shell closed with exit code $exitCode")
                    withContext(Dispatchers.Main) {
                        shellOutputListener("\n[Shell exited with code $exitCode]\n")
                    }
                    
                } catch (e: Exception) {
                    e.printStackTrace()
                    e.logException()
                    Log.e(TAG, "Shell connection failed: $e")
                    withContext(Dispatchers.Main) {
                        shellOutputListener("\n[Shell connection failed: ${e.message}]\n")
                    }
                } finally {
                    // Runs on success, failure and cancellation. Clearing both fields lets a later
                    // start open a fresh shell, and stopSelf ends the service along with its
                    // shell.
                    shellConnection?.disconnect()
                    shellConnection = null
                    shellJobRunning = false
                    Log.d(TAG, "Shell connection coroutine finished.")
                    stopSelf()
                }
            }
        } else {
            Log.d(TAG, "Shell connection already active.")
        }

        // The service is not recreated after the system kills it. The shell restarts only on a new
        // start request.
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int) {
        // Both timeout overloads stop the service the same way before calling super.
        stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId, fgsType)
    }
}
