/*
 * Stores and loads Command objects in the CommandsFragment preference file. A string set under
 * KEY_COMMAND_SET lists the ids, and each id is also a key holding that command's serialized form.
 * saveCommand writes JSON, loadSavedCommands reads JSON and falls back to newline-separated plain
 * text, and loadSavedLegacyCommands reads only the plain-text form. removeCommand drops the id
 * from both places and may delete an extracted executable's directory from the cache. Sets read
 * from SharedPreferences are copied with toMutableSet before changes, since the returned set must
 * not be modified in place.
 */
package eu.dranovo.hackendebug.commands

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Parses every stored command just to count them. The count equals the number of ids, since
 * loadSavedCommands keeps ids whose value is empty.
 */
fun getSavedCommandsCount(context: Context): Int {
    return loadSavedCommands(context).size
}

/**
 * Ids with an empty stored value are skipped here, unlike in loadSavedCommands.
 */
fun loadSavedLegacyCommands(context: Context): List<Command> {
    val commandSet = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        .getStringSet(CommandsFragment.KEY_COMMAND_SET, mutableSetOf())
    val commands = mutableListOf<Command>()
    commandSet!!.forEach {
        val command = Command()
        command.id = it as String
        val commandLines = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .getString(command.id, "")
        if (commandLines!!.isNotEmpty()) {
            command.shellCommandLines = commandLines.split("\n").toTypedArray()
            commands.add(command)
            // Remove invisible characters at the beginning and end of each line
            command.shellCommandLines!!.forEachIndexed { idx, it ->
                command.shellCommandLines!![idx] = it.trim { c -> c <= ' ' }
            }
        }
    }
    return commands
}

fun loadSavedCommands(context: Context): List<Command> {
    val commandSet =
        context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .getStringSet(CommandsFragment.KEY_COMMAND_SET, mutableSetOf())
    val commands = mutableListOf<Command>()
    commandSet!!.forEach {
        val command = Command()
        command.id = it as String
        val commandSerialized =
            context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
                .getString(command.id, "")

        // A command with an empty value is still added below, with only its id set.
        if (commandSerialized != null && commandSerialized.isNotEmpty()) {
            try {
                val json = JSONObject(commandSerialized)

                if (json.has("shellCommandLines") && !json.isNull("shellCommandLines")) {
                    val commandLines = json.getString("shellCommandLines")

                    if (commandLines.split("\n").isNotEmpty()) {
                        // Lines were joined with newlines on save, so a value of "ls\npwd" comes
                        // back as two lines.
                        command.shellCommandLines = json.getString("shellCommandLines").split("\n").toTypedArray()
                    }
                }

                if (json.has("executableFilePath")) {
                    command.executableFilePath = json.getString("executableFilePath")
                }

                // getString returns the stored array as text, which is parsed again.
                // ["a.so","b.so"] yields a two-element array, and an empty array leaves the field
                // unset.
                if (json.has("soDependencies") && !json.isNull("soDependencies")) {
                    val deps = json.getString("soDependencies")
                    val jsArray = JSONArray(deps)
                    val strObjList = ArrayList<String>()
                    for (i in 0 until jsArray.length()) {
                        strObjList.add(jsArray.getString(i))
                    }

                    if (strObjList.isNotEmpty()) {
                        command.soDependencies = strObjList.toTypedArray()
                    }
                }
            } catch (e: Exception) {
                // Reached when the value is not valid JSON, as with the plain-text format.
                // shellCommandLines is then rebuilt from the raw value.
                command.shellCommandLines = commandSerialized.split("\n").toTypedArray()

                // Remove invisible characters at the beginning and end of each line
                command.shellCommandLines?.forEachIndexed { idx, it ->
                    command.shellCommandLines!![idx] = it.trim { c -> c <= ' ' }
                }
            }
        }

        commands.add(command)
    }
    return commands
}

/**
 * Loads every command to find the stored one with the same id. Only the argument's id is used for
 * lookup and removal.
 */
fun removeCommand(context: Context, command: Command) {
    val commands = loadSavedCommands(context)

    Log.d("tst", "tst searching for command with id ${command.id}")
    commands.find {
        it.id == command.id
    }?.let { commandToRemove ->
        Log.d("tst", "tst found command")

        commandToRemove.executableFilePath?.let { executableFilePath ->
            if (File(executableFilePath).exists()) {
                Log.d("tst", "tst found command with executable file $executableFilePath")
                var canBeDeleted = true;

                // If another command points at the same path, the file is kept, so a shared
                // executable survives until its last command is removed.
                for (c in commands) {
                    Log.d("tst", "tst checking path in command ${c.id}: ${c.executableFilePath}")

                    if (commandToRemove.id != c.id) {
                        if (commandToRemove.executableFilePath == c.executableFilePath) {
                            canBeDeleted = false
                            break
                        }
                    }
                }

                if (canBeDeleted) {
                    try {
                        val tmpPath = context.cacheDir.absolutePath
                        // Only delete files that were extracted into the app's cache
                        if (executableFilePath.contains(tmpPath)) {
                            // Deletes the whole parent directory, not just the file. Any exception
                            // is swallowed so that the preference removal below still runs.
                            File(executableFilePath).parentFile?.deleteRecursively()
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    Log.d("tst", "tst can be deleted")
                }
            }
        }
    }

    val commandSet = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        .getStringSet(CommandsFragment.KEY_COMMAND_SET, mutableSetOf())?.toMutableSet()
    commandSet?.let {
        // Removing the id from the set and its own key in one edit keeps the two in step.
        commandSet.remove(command.id)

        context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(CommandsFragment.KEY_COMMAND_SET, commandSet)
            .remove(command.id)
            .apply()
    }
}

/**
 * Builds a Command holding only the id, which is all the other overload needs.
 */
fun removeCommand(context: Context, commandId: String) {
    val command = Command()
    command.id = commandId
    removeCommand(context, command)
}

/**
 * Adding an existing id leaves the set unchanged and overwrites that id's JSON, so saving also
 * serves as an update.
 */
fun saveCommand(context: Context, command: Command) {
    val commandSet =
        context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .getStringSet(CommandsFragment.KEY_COMMAND_SET, mutableSetOf())?.toMutableSet()
    if (commandSet != null) {
        commandSet.add(command.id)
        val json = JSONObject()
        json.put("id", command.id)
        json.put("shellCommandLines", command.shellCommandLines?.joinToString("\n"))
        json.put("executableFilePath", command.executableFilePath)

        // Omitted when null, and loadSavedCommands then leaves soDependencies unset.
        command.soDependencies?.let { soDependencies ->
            json.put("soDependencies", JSONArray(soDependencies.toList()))
        }

        context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(CommandsFragment.KEY_COMMAND_SET, commandSet)
            .putString(command.id, json.toString())
            .apply()
    }
}
