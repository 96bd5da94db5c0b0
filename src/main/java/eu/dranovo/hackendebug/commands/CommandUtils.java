/*
 * Stores user-defined shell commands in a private SharedPreferences file and rebuilds them as
 * Command objects. One string set under the key-set key lists every saved id. Each id is also a
 * key whose string value holds that command's lines joined by "\n". saveCommand and removeCommand
 * update both entries in one commit, and loadSavedCommands reads them back as the list the lookup
 * helpers search.
 */
package eu.dranovo.hackendebug.commands;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommandUtils {

    /**
     * Linear scan returning the first command whose id equals commandID, or null when none matches
     * or the list is empty.
     */
    static Command findCommand(List<Command> commands, String commandID) {
        for (Command command : commands) {
            if (command.getId().equals(commandID)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Same match rule as findCommand, but returns the position, or -1 when absent, so callers can
     * index into or replace within the list.
     */
    static int findCommandIdx(List<Command> commands, String commandID) {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getId().equals(commandID)) {
                return i;
            }
        }
        return -1;
    }

    static List<Command> loadSavedCommands(Context c) {
        Set<String> cmdSet = c.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE)
                .getStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(), new LinkedHashSet<String>());

        List<Command> savedCommands = new ArrayList<>();

        // Each listed id is looked up in turn; an id whose stored text is missing or empty is
        // skipped and never appears in the result.
        for (String key : cmdSet) {
            Command cmd = new Command();
            cmd.setId(key);
            String cmdInfo = c.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE).getString(cmd.getId(), "");
            if(cmdInfo.length()>0){
                // Splits at each newline, so "ls -l\n  pwd" gives two entries; the loop below
                // trims surrounding spaces from each entry of the array the getter returns.
                cmd.setShellCommandLines(cmdInfo.split("\n"));
                savedCommands.add(cmd);

                for (int i = 0; i < cmd.getShellCommandLines().length; i++) {
                    cmd.getShellCommandLines()[i] = cmd.getShellCommandLines()[i].trim();
                }
            }
        }

        return savedCommands;
    }

    /**
     * Counts by fully loading, so ids whose stored text is empty are not counted.
     */
    public static int getSavedCommandsCount(Context mParent) {
        List<Command> commands = loadSavedCommands(mParent);
        return commands.size();
    }

    public static void saveCommand(Context context, Command command) {
        // The set is copied before editing because a set returned by getStringSet must not be
        // modified in place, and storing a new instance makes the change persist.
        Set<String> cmdSet = new LinkedHashSet<>(context.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE)
                .getStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(),
                        new LinkedHashSet<String>()));
        // Saving an id that already exists leaves the set unchanged and only overwrites its lines.
        cmdSet.add(command.getId());
        context.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE).edit().putStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(), cmdSet)
                .putString(command.getId(), TextUtils.join("\n", command.getShellCommandLines()))
                .commit();
    }

    /**
     * Wraps the id in a bare Command so the overload below performs the removal.
     */
    public static void removeCommand(Context context, String id) {
        Command command = new Command();
        command.setId(id);
        removeCommand(context, command);
    }

    public static void removeCommand(Context context, Command command) {
        Set<String> cmdSet = new LinkedHashSet<>(context.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE)
                .getStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(), new LinkedHashSet<String>()));
        // Removing an id that is not saved leaves the set as it is; the id's line text is removed
        // in the same commit so no orphan entry remains.
        cmdSet.remove(command.getId());
        context.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE).edit().putStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(), cmdSet)
                .remove(command.getId())
                .commit();
    }

    /**
     * True when the id is already in the saved-id set, whether or not its line text is present.
     */
    private boolean commandIdExists(Context context, String newCmdID) {
        Set<String> cmdSet = context.getSharedPreferences(CommandsFragment.Companion.getCOMMAND_PREFS(), Context.MODE_PRIVATE)
                .getStringSet(CommandsFragment.Companion.getKEY_COMMAND_SET(), new LinkedHashSet<String>());
        return cmdSet.contains(newCmdID);
    }
}
