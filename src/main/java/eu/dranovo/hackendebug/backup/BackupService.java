package eu.dranovo.hackendebug.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import eu.dranovo.hackendebug.Native;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.ads.CriticalOperationTracker;
import eu.dranovo.hackendebug.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Handles backup, restore, package listing, header stripping and decryption, and sync requests one
 * at a time on the IntentService worker thread. Every result is a broadcast limited to this
 * package.
 */
public class BackupService extends IntentService {
    private static final String BACKUP_DIR_NAME = "backups";
    private static final String SYNC_DIR_NAME = "synced_backups";
    private static final String TMP_DIR_NAME = "tmp";

    private final static String TAG = "BackupService";

    public final static String ACTION_PROCESSING_STARTED = "eu.dranovo.hackendebug.full.backupservice.processing.started";
    public final static String ACTION_PROCESSING_FINISHED = "eu.dranovo.hackendebug.full.backupservice.processing.finished";
    public final static String ACTION_SERVICE_FINISHED = "eu.dranovo.hackendebug.full.backupservice.finished";
    public final static String ACTION_GET_PACKAGE_LIST = "eu.dranovo.hackendebug.full.backupservice.get.package.list";
    public final static String ACTION_PACKAGE_LIST = "eu.dranovo.hackendebug.full.backupservice.package.list";
    public final static String ACTION_PERFORM_BACKUP = "eu.dranovo.hackendebug.full.backupservice.perform.backup";
    public final static String ACTION_PERFORMED_BACKUP = "eu.dranovo.hackendebug.full.backupservice.performed.backup";
    public final static String ACTION_PERFORM_RESTORE = "eu.dranovo.hackendebug.full.backupservice.perform.restore";
    public final static String ACTION_PERFORMED_RESTORE = "eu.dranovo.hackendebug.full.backupservice.performed.restore";
    public final static String ACTION_EXTRACT_TAR = "eu.dranovo.hackendebug.full.backupservice.extract.tar";
    public final static String ACTION_EXTRACTED_TAR = "eu.dranovo.hackendebug.full.backupservice.extracted.tar";
    public final static String ACTION_SYNC = "eu.dranovo.hackendebug.full.backupservice.sync";
    public final static String ACTION_SYNCED = "eu.dranovo.hackendebug.full.backupservice.synced";

    public final static String KEY_BACKUP_PASSWORD = "key.backup.password";
    public final static String KEY_BACKUP_PARAMS = "key.backup.params";
    public final static String KEY_BACKUP_FILE = "key.backup.file";

    public static final String KEY_ERROR = "key.error";

    private AdbClient adbClient;

    /**
     * Set while an intent is in progress; onDestroy reads it to decide whether to force the
     * process to exit.
     */
    private volatile boolean started = false;
    private Object lock = new Object();

    static {
        System.loadLibrary("c++_shared");

        System.loadLibrary("adb-sixo");

        System.loadLibrary("bugjaeger");
        Native.init();
    }

    public BackupService() {
        super("BackupService");
    }

    /**
     * Returns the device SDK level from getprop, or -1 when the output is empty or not a number.
     */
    private int getApiVersion(AndroidDevice device) {
        String apiLevel = adbClient.execAdbCommand(device, "shell", "getprop ro.build.version.sdk");

        if (apiLevel == null || apiLevel.trim().length() <= 0) {
            return -1;
        }

        try {
            return Integer.parseInt(apiLevel.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * All working directories sit under the app cache dir, which the system may clear.
     */
    public static String getBackupDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + BACKUP_DIR_NAME;
    }

    public static File getSyncDir(Context context) {
        return new File(getSyncDirPath(context));
    }

    public static String getSyncDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + SYNC_DIR_NAME;
    }

    public static String getTmpDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + TMP_DIR_NAME;
    }

    private void handleCriticalIntent(Intent intent) {
        synchronized (lock) {
            started = true;
        }

        // the adb client is created lazily on the worker thread
        if (adbClient == null) {
            final String clientToken = AdbServerService.Companion.getClientToken(this);
            adbClient = new AdbClient(clientToken);
        }

        if (intent != null) {
            notifyStateChanged(ACTION_PROCESSING_STARTED);

            String action = intent.getAction();
            Log.d(TAG, "Handling intent " + action);

            // Unknown actions still send the started and finished broadcasts.
            if (action.equals(ACTION_PERFORM_BACKUP)) {
                processBackup(intent);
            } else if (action.equals(ACTION_PERFORM_RESTORE)) {
                processRestore(intent);
            } else if (action.equals(ACTION_GET_PACKAGE_LIST)) {
                processPackageList(intent);
            } else if (action.equals(ACTION_EXTRACT_TAR)) {
                processExtractTar(intent);
            } else if (action.equals(ACTION_SYNC)) {
                processSync(intent);
            }

            notifyStateChanged(ACTION_PROCESSING_FINISHED);
        }

        synchronized (lock) {
            started = false;
        }
    }

    private void notifyStateChanged(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The device is null when the intent carries none. The result broadcast is always sent, and
     * key.result is added only when the output is not blank.
     */
    private void processBackup(Intent intent) {
        final ArrayList<String> backupParams;
        final AndroidDevice device;

        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        } else {
            device = null;
        }
        backupParams = intent.getStringArrayListExtra(KEY_BACKUP_PARAMS);

        Intent result = new Intent(ACTION_PERFORMED_BACKUP);
        result.setPackage(getPackageName());

        if (backupParams != null) {
            // devices below API 21 use "backup_legacy"
            int apiVersion = getApiVersion(device);
            // A failed lookup returns -1, which also counts as below 21 and selects backup_legacy.
            String backupOp = apiVersion < 21 ? "backup_legacy" : "backup";

            ArrayList<String> command = new ArrayList<>();
            command.add(backupOp);
            command.addAll(backupParams);

            String commandArray[] = command.toArray(new String[command.size()]);
            String backupResult = adbClient.execAdbCommand(device, commandArray);

            if (backupResult != null && backupResult.trim().length() > 0) {
                result.putExtra("key.result", backupResult);
            }

            Log.d(TAG, "performing backup " + TextUtils.join(" ", commandArray));
        }
        sendBroadcast(result);
    }

    /**
     * Writes the header-stripped, decrypted payload into the tmp dir under the input's name. The
     * payload may still be compressed. Any exception goes into KEY_ERROR, and the result broadcast
     * is always sent.
     */
    private void processExtractTar(Intent intent) {
        Intent result = new Intent(ACTION_EXTRACTED_TAR);
        result.setPackage(getPackageName());

        final String backupFile = intent.getStringExtra(KEY_BACKUP_FILE);
        final String password = intent.getStringExtra(KEY_BACKUP_PASSWORD);

        try {
            File tmpDir = new File(getTmpDirPath(this));
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            File inputFileObj = new File(backupFile);

            File decoded = new File(tmpDir.getAbsolutePath(), inputFileObj.getName());
            // createNewFile does nothing if the file already exists, so the size logged is that of
            // any earlier copy.
            decoded.createNewFile();
            Log.d(TAG, "original size=" + decoded.length());

            HashMap<String, String> backupHeader = BackupArchive.getHeader(inputFileObj);

            // A file without the magic line gives an empty header map, so this lookup throws and
            // the catch reports it through KEY_ERROR.
            if (backupHeader.get(BackupArchive.KEY_ENCRYPTION).equals("AES-256")) {
                File enc = new File(tmpDir.getAbsolutePath(), inputFileObj.getName() + "_encrypted");
                enc.createNewFile();

                BackupArchive.copyWithTrimmedHeader(inputFileObj, enc);

                BackupArchive.decrypt(backupHeader, password, enc.getAbsolutePath(), decoded.getAbsolutePath());
                enc.delete();
            } else {
                BackupArchive.copyWithTrimmedHeader(inputFileObj, decoded);
            }

            result.putExtra("key.result", decoded.getAbsolutePath());
            result.putExtra(KEY_BACKUP_FILE, backupFile);

        } catch (Exception e) {
            e.printStackTrace();
            result.putExtra(KEY_ERROR, e.toString());
        }

        sendBroadcast(result);
    }

    private void processPackageList(Intent intent) {
        final AndroidDevice device;
        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        } else {
            device = null;
        }

        Intent result = new Intent(ACTION_PACKAGE_LIST);
        result.setPackage(getPackageName());

        String installedPackages = adbClient.execAdbCommand(device, "shell", "pm list packages");

        if (installedPackages != null && installedPackages.trim().length() > 0) {
            // remove "package:" prefix from package names
            String[] packageNames = installedPackages.split("\n");
            for (int i = 0; i < packageNames.length; i++) {
                packageNames[i] = packageNames[i].replace("package:", "").trim();
            }
            ArrayList<String> packages = new ArrayList<>(Arrays.asList(packageNames));

            // Natural String order, which is case-sensitive, so uppercase sorts before lowercase.
            Collections.sort(packages, new Comparator<String>() {
                @Override
                public int compare(String str1, String str2) {
                    return str1.compareTo(str2);
                }
            });

            result.putStringArrayListExtra("key.result", packages);
        }

        sendBroadcast(result);
    }

    private void processRestore(Intent intent) {
        final AndroidDevice device;
        if (intent.hasExtra("key.android.device")) {
            device = intent.getParcelableExtra("key.android.device");
        } else {
            device = null;
        }

        final String backupParams = intent.getStringExtra(KEY_BACKUP_PARAMS);

        Intent result = new Intent(ACTION_PERFORMED_RESTORE);
        result.setPackage(getPackageName());

        Log.d(TAG, "Trying to restore with params=" + backupParams);

        if (backupParams != null) {
            // The whole params string goes to adb as one argument.
            String backupResult = adbClient.execAdbCommand(device, "restore", backupParams);

            Log.d(TAG, "restoring " + backupParams + " with result: " + backupResult);

            if (backupResult != null && backupResult.trim().length() > 0) {
                result.putExtra("key.result", backupResult);
            }
        }

        sendBroadcast(result);
    }

    private void processSync(Intent intent) {
        Utils.performSyncAndNotify(this, intent, getSyncDir(this), ACTION_SYNCED, null, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * If an intent is still being handled, the process exits after 200 ms instead of destroying
     * the adb client. Otherwise the client is torn down on its own thread. The unlocked read of
     * the volatile flag skips the lock in the usual case, and the locked read confirms it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Exiting");

        notifyStateChanged(ACTION_SERVICE_FINISHED);

        if (started) {
            synchronized (lock) {
                if (started) {
                    // an intent is still being handled, so kill the process shortly
                    Log.d(TAG, "forcing System.exit()");
                    new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        System.exit(0);
                    }).start();
                    return;
                }
            }
        }

        new Thread(() -> adbClient.destroyAdbClient()).start();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block pairs every begin with an end, even when handling throws.
        CriticalOperationTracker.begin();
        try {
            handleCriticalIntent(intent);
        } finally {
            CriticalOperationTracker.end();
        }
    }
}
