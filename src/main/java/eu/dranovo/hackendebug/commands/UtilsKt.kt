/*
 * Reads, writes and deletes saved commands in one private shared-preferences file, where a string
 * set holds the saved command ids and each id maps to a stored string. Saving writes a JSON object
 * with the joined shell lines, the executable path and a JSON array of .so dependencies. Loading
 * parses that JSON and, when parsing throws, treats the string as older plain text split on
 * newlines. Removal loads all commands first to check whether another command points to the same
 * executable, then drops the id from the set along with its entry.
 */
@file:JvmName("UtilsKt")

package eu.dranovo.hackendebug.commands

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Parse saved commands
 */
fun loadSavedCommands(context: Context) : List<Command> {
    // Shared prefs contain the set of saved command ids
    val commandIds = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getStringSet(
        CommandsFragment.KEY_COMMAND_SET, mutableSetOf())

    val commandList = mutableListOf<Command>()

    // Load each saved command
    commandIds!!.forEach {
        // Every id yields a Command, even when its stored string is missing or empty; such a
        // command keeps only its id.
        val command = Command()
        command.id = it
        val commandJson = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getString(command.id,"")
        if (commandJson!= null && commandJson.isNotEmpty()) {
            try {
                val commandObject = JSONObject(commandJson)
                if (commandObject.has("shellCommandLines") && !commandObject.isNull("shellCommandLines")) {
                    val shellCommandLines = commandObject.getString("shellCommandLines")
                    // Lines are split on "\n" without trimming, so "a\nb" becomes ["a", "b"].
                    if (shellCommandLines.split("\n").toTypedArray().isNotEmpty()) {
                        command.shellCommandLines = commandObject.getString("shellCommandLines")
                            .split("\n".toRegex()).toTypedArray()
                    }
                }
                if (commandObject.has("executableFilePath")) {
                    command.executableFilePath = commandObject.getString("executableFilePath")
                }
                if (commandObject.has("soDependencies") && !commandObject.isNull("soDependencies")) {
                    // saveCommand stores a nested JSONArray; getString returns its JSON text,
                    // which is parsed again here.
                    val sosAr = JSONArray(commandObject.getString("soDependencies"))
                    val deps = arrayListOf<String>()

                    for (i in 0..<sosAr.length()) {
                        deps.add(sosAr.getString(i))
                    }

                    // An empty array leaves soDependencies at the value Command starts with.
                    if (deps.isNotEmpty()) {
                        command.soDependencies = deps.toTypedArray()
                    }
                }
            } catch (ex: Exception) {
                // Fall back to the legacy plain-text format
                command.shellCommandLines = commandJson.split("\n").toTypedArray()

                // Any exception lands here, including one from a malformed soDependencies value
                // after the lines were already set, so the raw stored text replaces
                // shellCommandLines. Each line is trimmed of characters up to space, so " ls -l\r"
                // becomes "ls -l".
                command.shellCommandLines?.forEachIndexed { i, s ->
                    command.shellCommandLines!![i] = s.trim { it <= ' ' }
                }
            }
        }

        commandList.add(command)
    }

    return commandList
}

/**
 * Treats every stored entry as plain newline-separated text without JSON parsing, and unlike
 * loadSavedCommands skips ids whose string is empty.
 */
fun loadSavedLegacyCommands(context: Context) : List<Command> {
    // Shared prefs contain the set of saved command ids
    val commandIds = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getStringSet(
        CommandsFragment.KEY_COMMAND_SET, mutableSetOf())

    val commandList = mutableListOf<Command>()

    // Load each saved command that has stored command lines
    commandIds!!.forEach {
        val command = Command()
        command.id = it
        val commandJson = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getString(command.id,"")!!
        if (commandJson.isNotEmpty()) {
            command.shellCommandLines = commandJson.split("\n".toRegex()).toTypedArray()
            // Adding before trimming is fine because the same array object is trimmed in place
            // below.
            commandList.add(command)

            command.shellCommandLines?.forEachIndexed { i, s ->
                command.shellCommandLines!![i] = s.trim { it <= ' ' }
            }
        }
    }

    return commandList
}

/**
 * Simple function to get saved commands count
 */
fun getSavedCommandsCount(context: Context): Int = loadSavedCommands(context).size

/**
 * Add command to config file
 */
fun saveCommand(
    context: Context,
    command: Command) {

    // The set is copied before changing it, since the set returned by getStringSet must not be
    // modified.
    val commandIds = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getStringSet(
        CommandsFragment.KEY_COMMAND_SET, mutableSetOf())?.toMutableSet() ?: return
    // Adding an id that is already present leaves the set unchanged and overwrites its JSON, so
    // saving also updates.
    commandIds.add(command.id)

    val json = JSONObject().apply {
        put("id", command.id)
        command.shellCommandLines?.let {
            put("shellCommandLines", it.joinToString("\n"))
        }
        // Putting a null value removes the key, so a command without a path is stored with no
        // executableFilePath.
        put("executableFilePath", command.executableFilePath)
        command.soDependencies?.let {
            put("soDependencies", JSONArray(it.toList()))
        }
    }

    val commandString = json.toString()
    context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putStringSet(CommandsFragment.KEY_COMMAND_SET, commandIds)
        .putString(command.id, commandString)
        .apply()
}

/**
 * Remove command using only its id
 */
fun removeCommand(
    context: Context,
    commandId: String?) {
    removeCommand(context, Command().apply { id = commandId })
}

fun removeCommand(
    context: Context,
    command: Command) {

    // The stored commands supply the executable path, because the passed command may carry only an
    // id, as in the overload above.
    val commands = loadSavedCommands(context)

    Log.d("tst", "tst searching for command with id ${command.id}")
    // If found, delete its executable file unless another command still uses it
    val selectedCommand = commands.firstOrNull{it.id == command.id}
    if (selectedCommand != null) {
        Log.d("tst", "tst found command")

        if (selectedCommand.executableFilePath != null && File(selectedCommand.executableFilePath!!).exists()) {
            Log.d("tst", "tst found command with executable file ${selectedCommand.executableFilePath}")

            var canBeDeleted = true
            // Another command blocks deletion only when its path string is exactly equal.
            for (curCommand in commands) {
                Log.d("tst", "tst checking path in command ${curCommand.id}: ${curCommand.executableFilePath}")
                if (selectedCommand.id == curCommand.id)
                    continue

                if (selectedCommand.executableFilePath == curCommand.executableFilePath) {
                    Log.d("tst", "tst can be deleted")
                    canBeDeleted = false
                    break
                }
            }

            if (canBeDeleted) {
                try {
                    // Only paths under the cache directory are deleted, and the whole parent
                    // folder goes, so cache/x/bin removes cache/x. Failures are ignored and the id
                    // is still removed.
                    if (selectedCommand.executableFilePath!!.contains(context.cacheDir.absolutePath))
                        File(selectedCommand.executableFilePath!!).parentFile?.deleteRecursively()
                } catch (ex: Exception) {

                }
            }

        }
    }

    // The id and its entry are removed even when no stored command matched.
    val commandIds = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE).getStringSet(
        CommandsFragment.KEY_COMMAND_SET, mutableSetOf())?.toMutableSet() ?: return
    commandIds.remove(command.id)

    context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putStringSet(CommandsFragment.KEY_COMMAND_SET, commandIds)
        .remove(command.id)
        .apply()
}
