package eu.dranovo.hackendebug.adb;

import android.content.Context;

/**
 * A built-in command: its label, and the adb work it does on the selected device.
 */
public interface AdbCommand {
    String getName(Context context);

    /** Runs the command, reporting its output to the listener. */
    void exec(AdbClient.AdbResultListener adbResultListener, AdbClient adbClient, AndroidDevice selectedDevice, Context context);

    /** Runs the command and returns its output. */
    String exec(AdbClient adbClient, AndroidDevice selectedDevice);
}
