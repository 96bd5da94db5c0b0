/*
 * Builds a lazily filled, shared list of 26 anonymous AdbCommand objects that a caller gets
 * through getBuiltins and runs against a selected device. Each command takes its display name from
 * a string resource and does its work in the listener-based exec. Most commands pass one adb
 * invocation to AdbClient together with the listener. Some first run adb through the overload that
 * returns the output as a String, then parse it (foreground component, Wi-Fi address, program
 * list) and report to the listener themselves. The screen-share command starts an activity instead
 * of calling adb, and extractCurrentActivity holds the parsing shared by the two
 * foreground-activity commands.
 */
package eu.dranovo.hackendebug.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.dranovo.hackendebug.R;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbCommand;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.screencap.ScreenMirrorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in adb commands that can be executed on a selected device.
 */
public class BuiltinCommandsHolder {

    /**
     * Shared by every caller and filled only by initCommands; the order of the add calls is the
     * order callers see.
     */
    private static List<AdbCommand> builtins = new ArrayList<>();

    /**
     * Returns the same mutable list instance on every call, so a caller that changes it changes it
     * for all later callers.
     */
    public static List<AdbCommand> getBuiltins() {
        // An empty list triggers the fill, so the commands are created on the first call and
        // reused afterwards.
        if(builtins.size() == 0) initCommands();
        return builtins;
    }

    /**
     * Appends all 26 commands in display order; it adds without clearing, so it relies on
     * getBuiltins calling it only while the list is empty.
     */
    private static void initCommands() {
        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_location_data);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // The "shell" subcommand gets the whole device-side command line as a single
                // argument, a pattern most commands below follow; the dump output goes to the
                // listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "dumpsys location");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                // Every built-in does its work in the listener-based exec, and this overload
                // returns null in each of them.
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.disable_developer_options);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Writes 0 into the global development_settings_enabled setting; the reply goes to
                // the listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put global development_settings_enabled 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.screen_share);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Runs no adb command; the device is handed to ScreenMirrorActivity, which does
                // the mirroring.
                Intent intent = new Intent(context, ScreenMirrorActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when the given Context is not an Activity,
                // and the device travels as an extra under "key.android.device", the key the
                // mirror activity must read.
                context.startActivity(
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("key.android.device", selectedDevice)
                );
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.reboot_device);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Uses adb's own top-level reboot subcommand, not a shell command, unlike the
                // power-off command below.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "reboot");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.reboot_bootloader);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Passes "bootloader" as a separate argument to the top-level adb reboot
                // subcommand.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "reboot", "bootloader");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.power_off);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Runs reboot with -p inside the device shell rather than through adb's reboot
                // subcommand.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "reboot -p");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_screen);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                //Disable automatic screen rotation
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system accelerometer_rotation 0");

                //Toggle between portrait (0) and landscape (1)
                String rotation = adbClient.execAdbCommand(selectedDevice, "shell", "settings get system user_rotation");

                // Toggles on the current value: a reply such as "0" contains a 0 and switches to 1
                // (landscape), while "1", an empty reply or null falls to the else branch and
                // writes 0 (portrait).
                if(rotation != null && rotation.contains("0")) {
                    adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system user_rotation 1");
                } else {
                    adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system user_rotation 0");
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_landscape);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                //Disable automatic screen rotation
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system accelerometer_rotation 0");

                // Auto rotation is switched off first so that the fixed value 1 (landscape)
                // written here takes effect; both replies go to the listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system user_rotation 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.rotate_portrait);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                //Disable automatic screen rotation
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system accelerometer_rotation 0");

                // Same two steps as the landscape command, but writes 0 (portrait).
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system user_rotation 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_developer_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Sends an am start with that action string, so the device's own activity
                // resolution picks the screen that opens.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "am start -a com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.enable_automatic_rotation);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Writing 1 turns auto rotation back on, undoing the 0 that the rotate commands
                // write.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system accelerometer_rotation 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.disable_automatic_rotation);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings put system accelerometer_rotation 0");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.set_oculus_refresh_rate);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Sets the named debug system property to 90 through setprop; the value is fixed
                // and not read back.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "setprop debug.oculus.refreshRate 90");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_devices);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Runs "devices -l" as an adb subcommand, not a shell command; the listing is
                // passed to the listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "devices", "-l");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_current_foreground_activity);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Uses the synchronous overload because the raw window dump has to be parsed
                // before anything is reported.
                String result = adbClient.execAdbCommand(selectedDevice, "shell", "dumpsys window windows");

                // The listener receives null when no focus line is found.
                adbResultListener.onAdbResult(extractCurrentActivity(result));
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.kill_current_foreground_activity);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Gets the same window dump as the show-activity command and parses it the same
                // way.
                String result = adbClient.execAdbCommand(selectedDevice, "shell", "dumpsys window windows");

                String res = extractCurrentActivity(result);

                // Component name has the form package/activity
                if(res != null) {
                    // A result such as "com.example.app/.MainActivity" splits into the package
                    // "com.example.app" and the activity part.
                    String[] parts = res.split("/");
                    // Anything other than exactly two parts, like a null result, sends no command
                    // and leaves the listener uncalled.
                    if(parts.length == 2) {
                        // force-stop acts on the whole package taken from the first part, not only
                        // on the foreground activity.
                        adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "am force-stop " + parts[0]);
                    }
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.kill_all_processes);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Runs am kill-all and passes its reply to the listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "am kill-all");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.connect_through_wifi);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                String ipAddr = null;
                // The pipe is part of the shell string, so grep runs on the device and only the
                // IPv4 "inet " line of wlan0 comes back.
                String res = adbClient.execAdbCommand(selectedDevice, "shell", "ip -f inet addr show wlan0 | grep \"inet \"");
                if (res != null && res.contains("inet ")) {
                    // Takes the text between the 5-character "inet " and the first "/", so "
                    // inet A.B.C.D/24 brd ..." yields "A.B.C.D"; trimming removes any leftover
                    // spaces.
                    ipAddr = res.substring(res.indexOf("inet ") + 5, res.indexOf("/"));
                    if (ipAddr != null)
                        ipAddr = ipAddr.trim();
                }

                // Switches the device's adb daemon to TCP port 5555 before the connect below uses
                // that port; the reply is only logged.
                String output = adbClient.execAdbCommand(selectedDevice, "tcpip", "5555");
                Log.d("bch", "tcpip result: " + output);

                // Connects to address:5555 when an address was parsed; otherwise the listener gets
                // the message with manual-connect advice.
                if(ipAddr != null && !ipAddr.isEmpty()) {
                    adbClient.execAdbCommand(adbResultListener, selectedDevice, "connect", ipAddr + ":5555");
                } else {
                    adbResultListener.onAdbResult("Cannot get IP address! Check WiFi connection and try to connect manually by tapping the +plug icon top right.");
                }
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.get_wifi_ip_address);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Reads the wlan0 address line the same way as the Wi-Fi connect command.
                String res = adbClient.execAdbCommand(selectedDevice, "shell", "ip -f inet addr show wlan0 | grep \"inet \"");
                if(res != null && res.contains("inet ")) {
                    // Same substring rule as the connect command, but the result is passed on
                    // without trim.
                    adbResultListener.onAdbResult(res.substring(res.indexOf("inet ") + 5, res.indexOf("/")));
                }
                else
                    adbResultListener.onAdbResult("Cannot get IP address..check WiFi connection");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_shell_programs);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {

                // Lists /system/bin synchronously so the output can be filtered line by line
                // before it is reported.
                String res = adbClient.execAdbCommand(selectedDevice, "shell", "ls /system/bin");
                if(res != null) {
                    String[] programs = res.split("\n");
                    String resFiltered = "";
                    for(String prog : programs) {
                        // Drops each line that contains "permission denied" in any letter case and
                        // keeps the rest.
                        if(prog.toLowerCase().contains("permission denied")) continue;
                        // Every kept line gets a trailing newline; if res was null the listener is
                        // never called.
                        resFiltered += prog + "\n";
                    }

                    adbResultListener.onAdbResult(resFiltered);
                }

            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.pull_down_status_bar);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Sends transaction code 1 to the statusbar service; the reply goes to the
                // listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "service call statusbar 1");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.pull_up_status_bar);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Same service call as the status-bar command above, with transaction code 2.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "service call statusbar 2");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_global_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Lists the global settings namespace; the secure and system commands below differ
                // only in the namespace name.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings list global");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_secure_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings list secure");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.show_system_settings);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "settings list system");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });

        builtins.add(new AdbCommand() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.list_permissions);
            }

            @Override
            public void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context) {
                // Runs pm list permissions and passes the whole listing to the listener.
                adbClient.execAdbCommand(adbResultListener, selectedDevice, "shell", "pm list permissions");
            }

            @Override
            public String exec(AdbClient adbClient, AndroidDevice selectedDevice) {
                return null;
            }
        });
    }

    /**
     * Returns the focused window's component from "dumpsys window windows" output, taken from
     * the first matching line, or null if none is found.
     */
    public static String extractCurrentActivity(String dumpsysWindowWindowsResultText) {
        // A null or empty dump gives null without scanning.
        if(dumpsysWindowWindowsResultText == null || dumpsysWindowWindowsResultText.isEmpty())
            return null;

        // Splitting on runs of newlines drops blank lines, so each entry holds text.
        String[] lines = dumpsysWindowWindowsResultText.split("\n+");

        for(String line: lines) {
            // The first line that has any of these keys wins, so the order of lines in the dump
            // decides which key is used; a mHoldScreenWindow line counts only when it is not null.
            if (line.contains("mCurrentFocus=")
                    || line.contains("mFocusedApp=")
                    || (line.contains("mHoldScreenWindow") && !line.contains("mHoldScreenWindow=null"))
                    || line.contains("mObscuringWindow=")) {
                // Splits on runs of spaces, so the component is the last token of the line.
                String[] parts = line.split(" +");

                if(parts.length > 0) {
                    // For "  mCurrentFocus=Window{abc u0 com.example/com.example.Main}" the last
                    // token is "com.example/com.example.Main}", and removing "}" leaves
                    // "com.example/com.example.Main".
                    return parts[parts.length - 1].replace("}", "").trim();
                }
            }
        }

        // Reached when no line carries any of the focus keys.
        return null;
    }
}
