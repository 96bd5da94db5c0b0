/*
 * Keeps a shell command history capped at 200 entries, the latest shell output capped at 20000
 * characters, and a cursor for stepping through the history. addCommand appends and parks the
 * cursor one past the newest entry. A following getPrevious yields the newest command, and getNext
 * wraps to the oldest. The state passes through a Parcel via writeToParcel and the Parcel
 * constructor, and persists to SharedPreferences via save and restore, which split and join the
 * list on the same separator.
 */
package eu.dranovo.hackendebug.commands

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShellSession() : Parcelable {
    companion object CREATOR : Parcelable.Creator<ShellSession> {
        override fun createFromParcel(parcel: Parcel): ShellSession {
            return ShellSession(parcel)
        }

        override fun newArray(size: Int): Array<ShellSession?> {
            return arrayOfNulls(size)
        }

        val MAX_COMMAND_COUNT: Int = 200
        val MAX_SHELL_RESULT_LENGTH: Int = 20000

        val SESSION_PREFS = "shell_session_prefs"
        val KEY_SHELL_SESSION_COMMANDS = "key_shell_session_commands"
        val KEY_SHELL_SESSION_RESULT = "key_shell_session_result"

        /**
         * Runs on the IO dispatcher. Blank entries from the split are dropped, so an empty saved
         * string gives an empty history with lastIdx left at -1.
         */
        suspend fun restore(context: Context): ShellSession {
            val session = ShellSession()
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                val prefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

                if (prefs.contains(KEY_SHELL_SESSION_COMMANDS)) {
                    prefs.getString(KEY_SHELL_SESSION_COMMANDS, "")?.split('\u001f')?.filter { it.isNotBlank() }?.let { commandList ->
                        if (!commandList.isNullOrEmpty()) {
                            with(session) {
                                commandQueue.addAll(commandList)
                                // Puts the cursor one past the end, as addCommand does, so the
                                // first getPrevious returns the last restored command.
                                lastIdx = commandQueue.size
                            }
                        }
                    }
                }

                if (prefs.contains(KEY_SHELL_SESSION_RESULT)) {
                    session.shellResult = prefs.getString(KEY_SHELL_SESSION_RESULT, "") ?: ""
                }
            }
            return session
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. commandQueue is already
     * initialised because the primary constructor runs first.
     */
    constructor(parcel: Parcel) : this() {
        device = parcel.readParcelable(AndroidDevice::class.java.classLoader);
        lastIdx = parcel.readInt();
        parcel.readStringList(commandQueue);
        this.shellResult = parcel.readString() ?: "";
    }

    private val commandQueue: ArrayList<String> = ArrayList()
    var device: AndroidDevice? = null
    /**
     * The setter keeps only the tail: a 25000-character value loses its first 5000 characters and
     * keeps the last 20000.
     */
    var shellResult: String = ""
        set(value) {
            field = value

            if (value.length > MAX_SHELL_RESULT_LENGTH) {
                try {
                    field = value.drop(value.length - MAX_SHELL_RESULT_LENGTH)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Holds -1 before any command, the list size after addCommand or restore, and otherwise 0 to
     * size-1 after navigation.
     */
    var lastIdx = -1

    /**
     * Null when the history is empty or when lastIdx is out of range, since the index error is
     * caught.
     */
    private val current: String?
        get() {
            return try {
                if (commandQueue.size == 0) {
                    null
                } else {
                    commandQueue.get(lastIdx)
                }
            } catch (e: Exception) {
                null
            }
        }

    fun getCommands() = commandQueue.toList()
    fun addCommand(command: String) {
        if (command.isBlank()) {
            return
        }

        commandQueue.add(command)

        // The 201st add drops the oldest entry, leaving 200.
        if (commandQueue.size > MAX_COMMAND_COUNT) {
            commandQueue.removeAt(0)
        }

        lastIdx = commandQueue.size
    }

    fun commandCount(): Int = commandQueue.size

    fun getNext(): String? {
        updateLastIdx(lastIdx + 1)
        return current
    }

    fun getPrevious(): String? {
        updateLastIdx(lastIdx - 1)
        return current
    }

    /**
     * Wraps around: with 3 commands, -1 becomes 2 and 3 becomes 0. With none, the index ends at 0
     * or -1 and current returns null.
     */
    private fun updateLastIdx(newIdx: Int) {
        lastIdx = newIdx

        if (lastIdx < 0) {
            lastIdx = commandQueue.size - 1
        } else if (lastIdx > commandQueue.size - 1) {
            lastIdx = 0
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * apply commits asynchronously. device and lastIdx are not stored, and restore recomputes
     * lastIdx from the list size.
     */
    fun save(context: Context) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SHELL_SESSION_COMMANDS, commandQueue.joinToString("\u001F"))
            .putString(KEY_SHELL_SESSION_RESULT, shellResult)
            .apply()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags);
        parcel.writeInt(lastIdx);
        parcel.writeStringList(commandQueue);
        parcel.writeString(shellResult);
    }

}
