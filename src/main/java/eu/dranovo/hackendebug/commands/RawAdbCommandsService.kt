/*
 * Runs adb commands that arrive as start intents on a background coroutine and broadcasts their
 * output back to the app. onStartCommand passes ACTION_EXEC_ADB_COMMAND intents to processCommand.
 * That method strips a leading "adb", splits the rest into arguments and hands them, with an
 * optional device, to the lazily built AdbClient. The client's result callback runs on the shared
 * MainScope again and sends the text in pieces as ACTION_EXEC_ADB_COMMAND_RESULT broadcasts
 * addressed to this package. An ACTION_STOP broadcast destroys the client and exits the process,
 * and onDestroy unregisters that receiver and cancels the scope.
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
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.regex.Pattern

class RawAdbCommandsService : Service() {

    companion object {
        val TAG = "RawAdbService"

        val ACTION_EXEC_ADB_COMMAND = "eu.dranovo.hackendebug.ACTION_EXEC_ADB_COMMAND"
        val ACTION_EXEC_ADB_COMMAND_RESULT = "eu.dranovo.hackendebug.ACTION_EXEC_ADB_COMMAND_RESULT"
        val ACTION_STOP = "eu.dranovo.hackendebug.ACTION_STOP"

        val KEY_ADB_COMMAND = "eu.dranovo.hackendebug.KEY_COMMAND"
    }

    val scope = MainScope()

    /**
     * Created on first access, using the client token from AdbServerService.
     */
    val adbClient: AdbClient by lazy {
        AdbClient(AdbServerService.getClientToken(this))
    }

    private suspend fun processCommand(intent: Intent) {
        try {
            // The !! throws when the extra is missing; the outer catch prints the error and no
            // command runs. For example, "adb shell ls" becomes "shell ls".
            val cmd = intent.getStringExtra(KEY_ADB_COMMAND)!!
                .removePrefix("adb")
                .trim()

            var device: AndroidDevice? = null
            // A missing or unreadable device extra leaves device null.
            try {
                device = intent.getParcelableExtra("key.android.device")
            } catch (e: Exception) { }

            Native.init()

            adbClient.execAdbCommand(
                object : AdbClient.AdbResultListener {
                    override fun onAdbResult(result: String?) {
                        scope.launch(Dispatchers.IO) {
                            delay(300)

                            // A null result sends no broadcast.
                            if(result == null) return@launch

                            // Each broadcast carries at most 4096 characters. A 10000-character
                            // result goes out as 4096, 4096 and 1808 characters, 500 ms apart.
                            result.chunked(4096)?.forEach {
                                val resIntent = Intent(ACTION_EXEC_ADB_COMMAND_RESULT)
                                resIntent.setPackage(packageName)
                                resIntent.putExtra("key.result", it)
                                sendBroadcast(resIntent)

                                delay(500)
                            }
                        }
                    }
                },
                device,
                *if (!cmd.startsWith("shell")) {
                    // Tokens are runs of characters other than whitespace and quotes, or whole
                    // double- or single-quoted spans with their quotes kept. So `push "a b"
                    // /sdcard` yields push, "a b" and /sdcard.
                    val cmdArray = java.util.ArrayList<String>()
                    // Split on whitespace, keeping quoted arguments together
                    Pattern.compile("[^\\s\"']+|\"[^\"]*\"|'[^']*'")
                        .matcher(cmd)
                        .apply {
                            while (find()) {
                                val item = group()
                                cmdArray.add(item)
                            }
                        }
                    Log.e(TAG, "exec command ${cmdArray.joinToString("| ")}")
                    cmdArray.toTypedArray()
                } else {
                    // Shell commands pass exactly two arguments, so "shell ls -l" gives "shell"
                    // and "ls -l".
                    arrayOf("shell", cmd.removePrefix("shell").trim())
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    val stopReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent?.action == ACTION_STOP) {
                Log.d(TAG, "stopping")

                try {
                    adbClient.destroyAdbClient()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (e: Exception) { }

                // The exit runs on its own thread after 250 ms, so onReceive returns first.
                Thread {
                    Thread.sleep(250)
                    System.exit(0)
                }.start()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        regRec(stopReceiver, IntentFilter(ACTION_STOP))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stopReceiver)
        scope.cancel()

        // The client is destroyed off the main thread, and failures are only printed.
        Thread {
            try {
                adbClient.destroyAdbClient()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if(intent.action == ACTION_EXEC_ADB_COMMAND) {
                scope.launch(Dispatchers.IO) {
                   processCommand(intent)
                }
            }
        }

        // A null intent or any other action does nothing, and the service is not restarted after
        // being killed.
        return START_NOT_STICKY
    }

    /**
     * Both timeout overloads stop the service through the shared helper before calling super.
     */
    override fun onTimeout(startId: Int) {
        this.stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        this.stopServiceAfterForegroundTimeout(startId)
        super.onTimeout(startId, fgsType)
    }
}
