/*
 * Runs an adb command on the service's worker thread for each process-command intent, parses the
 * ps-style text it returns into ProcessData rows (optionally kept only when the name contains a
 * filter), and broadcasts the list locally to this package. One AdbClient is created on the first
 * intent and reused for later ones until onDestroy hands it to a new thread for teardown. Callers
 * must put KEY_COMMAND as a string array; the device and filter extras are optional.
 */
package eu.dranovo.hackendebug.processes;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ProcessIntentService extends IntentService {

    public static final String ACTION_COMMAND_RESULT = "ProcessIntentService.command.result";

    static final String ACTION_PROCESS_COMMAND = "ProcessIntentService.process.command";

    static final String KEY_COMMAND = "key_command";
    static final String KEY_FILTER = "key_filter";
    public static final String KEY_RESULT = "key_result";

    private static final String TAG = "ProcessIntentService";

    private AdbClient adbClient;

    public ProcessIntentService() {
        super("ProcessIntentService");
    }

    /**
     * Skips the header line and splits each later line on whitespace not inside square brackets,
     * so "[kworker/0:1 H]" stays one column. A 9-column line maps to user, pid, ppid, vsz, rss,
     * wchan, addr, s, name. An 8-column line has no wchan, so " - " is stored and addr starts at
     * parts[5]. Columns past the ninth are ignored.
     */
    private ArrayList<ProcessData> processResult(String result, String filter) {
        ArrayList<ProcessData> processList = new ArrayList<>();
        // A null or empty result yields an empty list, not null.
        if (result != null && !result.isEmpty()) {
            // split by \n to lines and skip the first one (header)
            String[] lines = result.split("\n");
            for (int lineNumber = 1; lineNumber < lines.length; lineNumber++) {

                String line = lines[lineNumber];
                int offset = 0;
                String[] parts = line.split("\\s+(?![^\\[]*\\])");
                if (parts.length >= 8) {
                    ProcessData processData = new ProcessData();
                    processData.user = parts[0];
                    processData.pid = parts[1];
                    processData.ppid = parts[2];
                    processData.vsz = parts[3];
                    processData.rss = parts[4];
                    offset = 5;
                    if (parts.length == 8) {
                        processData.wchan = " - ";
                    } else {
                        processData.wchan = parts[offset++];
                    }
                    processData.addr = parts[offset++];
                    processData.s = parts[offset++];
                    processData.name = parts[offset++].replace("[", "").replace("]", "");
                    // A null or empty filter keeps every row; otherwise a case-sensitive substring
                    // match is done on the name after its brackets are removed.
                    if (TextUtils.isEmpty(filter) || processData.name.contains(filter)) {
                        processList.add(processData);
                    }
                } else {
                    // Lines with fewer than 8 columns are skipped. Tabs and spaces are logged as
                    // '#' so the column breaks show in the log.
                    String cmdLineEscaped = line.replace("\t", "#").replace(" ", "#");
                    Log.d(TAG, "Could not split ps line( " + parts.length + ")" + cmdLineEscaped);
                }
            }
        }

        return processList;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new IntentFilter(ACTION_PROCESS_COMMAND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The lambda needs an effectively final variable, so the field is copied into a local
        // first.
        final AdbClient client = adbClient;
        if (client != null) {
            new Thread(() -> client.destroyAdbClient()).start();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The token is fetched only while no client exists, so every later intent reuses the
            // first client.
            if (adbClient == null) {
                String token = AdbServerService.Companion.getClientToken(this);
                adbClient = new AdbClient(token);
            }
            // Gets data from the incoming Intent
            if (intent.getAction().equals(ACTION_PROCESS_COMMAND)) {

                String[] command = intent.getExtras().getStringArray(KEY_COMMAND);
                AndroidDevice device = null;
                if (intent.hasExtra("key.android.device")) {
                    device = intent.getParcelableExtra("key.android.device");
                }
                String processResult = adbClient.execAdbCommand(device, command);

                String filterClasses = intent.getStringExtra(KEY_FILTER);

                Log.d(TAG, "Executed command " + TextUtils.join(" ", command));

                ArrayList<ProcessData> processDataList = processResult(processResult, filterClasses);

                Intent intentResult = new Intent(ACTION_COMMAND_RESULT);
                intentResult.putParcelableArrayListExtra(KEY_RESULT, processDataList);
                // Restricts delivery to this app's own package.
                intentResult.setPackage(getPackageName());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
            }

        } catch (Exception e) {
            // Any failure, from the adb call or from parsing, is only logged; the caller receives
            // no result broadcast.
            e.printStackTrace();
            Log.e(TAG, "Could not process process request");
        }
    }
}
