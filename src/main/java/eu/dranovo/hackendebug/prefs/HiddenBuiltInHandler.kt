/*
 * Stores hidden command ids as a string set in private SharedPreferences, under the given file and
 * key, and filters hidden commands out of lists.
 */
package eu.dranovo.hackendebug.prefs

import android.content.Context

import eu.dranovo.hackendebug.commands.Command

class HiddenBuiltInHandler(val context: Context,
                           private val hiddenListPrefs: String,
                           private val hiddenListKey: String) {
    /**
     * A missing key reads as an empty set, so nothing is filtered.
     */
    fun filter(commands: List<Command>) =
        (context.getSharedPreferences(hiddenListPrefs, Context.MODE_PRIVATE)
            .getStringSet(hiddenListKey, mutableSetOf()) ?: mutableSetOf())
            .let { hiddenList ->
                commands.filter {
                    !hiddenList.contains(it.id)
                }
            }

    fun setHidden(command: Command) {
        // Work on a copy; the set returned by SharedPreferences must not be modified
        (context.getSharedPreferences(hiddenListPrefs, Context.MODE_PRIVATE)
            .getStringSet(hiddenListKey, mutableSetOf())?.toMutableSet() ?: mutableSetOf())
            .apply {
                add(command.id)
                // Saved asynchronously with apply; an id already present leaves the set unchanged.
                context.getSharedPreferences(hiddenListPrefs, Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet(hiddenListKey, this).apply()
            }
    }

}
