/*
 * Keeps an in-memory queue of Command objects and runs them one at a time through
 * CommandProcessingService. Requests to enqueue, dequeue or list commands arrive as local
 * broadcasts, and the head of the queue is handed to the processing service with startService. A
 * "finished" broadcast carrying a command id removes that entry and starts the new head. Each
 * queue change is reported back to local listeners as a state-changed broadcast. Both receivers
 * are registered in onCreate and unregistered in onDestroy.
 */
package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout

class CommandQueueService : Service() {

    /**
     * Index 0 is the command currently handed to the processing service. Entries leave the queue
     * only through the finished handler (matched by id) or through a dequeue of a non-head entry.
     */
    var commandQueue = mutableListOf<Command>()

    /**
     * Registered through regRec rather than LocalBroadcastManager, so it listens for the
     * processing service's finished and result broadcasts.
     */
    private val commandServiceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                "eu.dranovo.hackendebug.full.action.service.finished" -> {
                    val commandId = intent.getStringExtra("key.command.id")

                    if (commandId != null) {
                        Log.d(TAG, "Received action ${intent.action} commad=$commandId")
                        // Example: the queue is [A, B] and a finished broadcast arrives for A. A
                        // is removed and reported, which leaves [B]; the size is then 1, so B is
                        // started.
                        commandQueue.find { it.id == commandId }?.let {
                            it.isExecuting = false
                            commandQueue.remove(it)
                            notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, it)
                        }

                        if (commandQueue.size > 0) {
                            execNextInQueue()
                        }
                    }
                }
                "eu.dranovo.hackendebug.full.action.command.result" -> {
                    // Forward the command result to local listeners
                    LocalBroadcastManager.getInstance(this@CommandQueueService)
                        .sendBroadcast(intent.setPackage(packageName))
                }
            }
        }
    }

    private val dequeueCommandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // When the extra is missing, a fresh Command() is used, so the branches below still
            // run with that object's id.
            val command = intent.getParcelableExtra<Command>("key.command") ?: Command()

            when (intent.action) {
                ACTION_COMMAND_ENQUEUE -> {
                    Log.d(TAG, "Enqueuing command ${command.id}")
                    commandQueue.add(command)
                    // The command is started at once only when it is the sole entry. Example:
                    // enqueuing A into an empty queue gives size 1, so A starts; enqueuing B next
                    // gives size 2, so B waits for A's finished broadcast.
                    if (commandQueue.size == 1) {
                        execNextInQueue()
                    }
                    command.isExecuting = true
                    notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, command)
                }
                ACTION_COMMAND_DEQUEUE -> {
                    Log.d(TAG, "Dequeuing command ${command.id}")
                    val index = commandQueue.indexOfFirst {
                        it.id == command.id
                    }
                    // An index of -1 means the id is not queued, and then nothing is changed or
                    // broadcast.
                    if (index >= 0) {
                        // The first command in the queue is the one currently executing
                        if (index == 0) {
                            // For the head, only the processing service is stopped; this branch
                            // leaves the queue entry in place.
                            killCommandProcessingService()
                        } else {
                            commandQueue.removeAt(index)
                        }
                        command.isExecuting = false
                        notifyStateChanged(ACTION_COMMAND_STATE_CHANGED, command)
                    }
                }
                ACTION_GET_ENQUEUED_LIST -> {
                    sendCommandList()
                }
            }
        }
    }

    /**
     * Precondition: the queue must be non-empty, or commandQueue[0] throws
     * IndexOutOfBoundsException. Both callers check the size before calling.
     */
    private fun execNextInQueue() {
        val command = commandQueue[0]
        sendCommand(command)
    }

    override fun onBind(intent: Intent): IBinder? = null

    private fun killCommandProcessingService() {
        Log.d(TAG, "killing CommandProcessingService")
        stopService(Intent(this, CommandProcessingService::class.java))
    }

    override fun onCreate() {

        super.onCreate()
        Log.d(TAG, "CommandQueueService created")

        // The queue is freshly created at this point, so this stops any processing service still
        // running with no queued command that owns it.
        if (commandQueue.isEmpty() && Utils.isServiceRunning(
                this,
                CommandProcessingService::class.java
            )
        ) {
            killCommandProcessingService()
        }

        // Both receivers are registered before the current list is sent out.
        registerCommandServiceReceiver()
        registerQueueService()
        sendCommandList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each receiver is unregistered through the same mechanism that registered it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dequeueCommandReceiver)
        unregisterReceiver(commandServiceReceiver)
    }

    /**
     * Both timeout overloads stop the service through the same helper before calling super.
     */
    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    /**
     * If the broadcast fails, the error is logged and a toast is posted to the main looper.
     */
    private fun notifyStateChanged(action: String, command: Command) {

        try {
            val intent = Intent(action)
            intent.putExtra("key.command", command)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setPackage(packageName))
        } catch (ex: Exception) {
            Log.e(TAG, "Fatal error broadcasting state change", ex)
            Handler(Looper.getMainLooper()).post {
                Utils.showLongToast(
                    applicationContext,
                    "System error. Please retry command."
                )
            }
        }
    }

    /**
     * Actions that have no branch in the receiver's when block are received but ignored.
     */
    private fun registerCommandServiceReceiver() {

        val filter = IntentFilter()
        filter.addAction("eu.dranovo.hackendebug.full.action.command.result")
        filter.addAction("eu.dranovo.hackendebug.full.action.service.finished")
        filter.addAction("eu.dranovo.hackendebug..fullaction.finished.processing")

        regRec(this, commandServiceReceiver, filter)
    }

    private fun registerQueueService() {
        val filter = IntentFilter()
        filter.addAction(ACTION_GET_ENQUEUED_LIST)
        filter.addAction(ACTION_COMMAND_ENQUEUE)
        filter.addAction(ACTION_COMMAND_DEQUEUE)

        LocalBroadcastManager.getInstance(this).registerReceiver(dequeueCommandReceiver, filter)
    }

    /**
     * Sends the command as a parcelable extra with the exec action. If startService throws, the
     * stack trace is printed and the error is shown as a toast.
     */
    private fun sendCommand(command: Command) {

        try {
            val intent =
                Intent(this, CommandProcessingService::class.java).setAction("eu.dranovo.hackendebug.full.action.exec.command")
            intent.putExtra("key.command", command)
            startService(intent)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Handler(mainLooper).post {
                Utils.showLongToast(this, getString(R.string.error_x, ex))
            }
        }
    }

    /**
     * Broadcasts the whole queue, including the executing head, under "key.commands.list" to
     * answer list requests and to announce the state on creation.
     */
    private fun sendCommandList() {
        val intent = Intent(this, CommandsFragment::class.java)
        intent.action = ACTION_ENQUEUED_LIST
        intent.putParcelableArrayListExtra("key.commands.list", commandQueue as ArrayList<Command>)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setPackage(packageName))
    }

    /**
     * These action strings are the contract shared with the components that send requests to this
     * service and listen for its broadcasts.
     */
    companion object {
        private const val TAG = "CommandQueueService"

        const val ACTION_COMMAND_ENQUEUE = "eu.dranovo.hackendebug.full.action.command.enqueue"
        const val ACTION_COMMAND_DEQUEUE = "eu.dranovo.hackendebug.full.action.command.dequeue"
        const val ACTION_GET_ENQUEUED_LIST = "eu.dranovo.hackendebug.full.action.get.command.list"
        const val ACTION_ENQUEUED_LIST = "eu.dranovo.hackendebug.full.action.command.list"
        const val ACTION_COMMAND_STATE_CHANGED = "eu.dranovo.hackendebug.full.action.command.state.changed"
    }
}
