/*
 * Runs package operations on a connected device through an AdbClient on the IntentService worker
 * thread, and reports each outcome as a broadcast limited to this app's own package.
 * onHandleIntent wraps every intent in CriticalOperationTracker.begin/end. handleCriticalIntent
 * sets the shared started flag under lock, sends the intent to one process method by its action,
 * then clears the flag. A receiver registered in onCreate tracks whether the app is paused or
 * resumed. While the app is in the background, the service goes foreground and shows progress in a
 * status notification. onDestroy reads started to decide whether to end the whole process.
 */
package eu.dranovo.hackendebug.packages

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import eu.dranovo.hackendebug.Constants
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.ads.CriticalOperationTracker
import eu.dranovo.hackendebug.utils.PreferenceProvider
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.canReadUri
import eu.dranovo.hackendebug.utils.copyUri
import eu.dranovo.hackendebug.utils.createNotificationChannel
import eu.dranovo.hackendebug.utils.createServerRunningNotification
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.recordSuccessfullyUsed
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.startForegroundCompat
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_SERVER_RUNNING
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_STATUS_CHANGED

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Handles operations related to packages.
 */
class PackageIntentService : IntentService(TAG) {

    /**
     * Most action strings are built from TAG, so ACTION_INSTALL is "PackageIntentService.install".
     * The pull, launch and path actions use their own fixed prefix instead. Senders and receivers
     * must use these exact values, because handleCriticalIntent matches actions by equality.
     */
    companion object {
        const val TAG = "PackageIntentService"
        val ACTION_COMMAND_START = "$TAG.command.start"
        val ACTION_COMMAND_RESULT = "$TAG.command.result"

        /**
         * Name of the subdirectory under the external cache dir where APKs are copied when their
         * URI cannot be read directly; getDestDir builds the full path.
         */
        private const val APK_INSTALL_TMP_DIR = "apk_install_tmp_dir"

        val ACTION_SYNCED_REMOTE = "$TAG.synced.remote"
        val ACTION_GET_PACKAGE_LIST = "$TAG.get.package.list"
        val ACTION_PACKAGE_LIST = "$TAG.package.list"
        val ACTION_INSTALL = "$TAG.install"
        val ACTION_INSTALL_SPLIT_APK = "$TAG.install.split.apk"
        val ACTION_INSTALL_SPLIT_APK_RESULT = "$TAG.install.split.apk.result"
        val ACTION_INSTALL_PROGRESS = "$TAG.install.progress"
        val ACTION_INSTALLED = "$TAG.installed"
        val ACTION_UNINSTALL = "$TAG.uninstall"
        val ACTION_UNINSTALLED = "$TAG.uninstalled"
        val ACTION_PULL = "eu.dranovo.packageintentservice.action.PULL"
        val ACTION_PULL_FINISHED = "eu.dranovo.packageintentservice.action.PULL_FINISHED"
        val ACTION_LAUNCH_PACKAGE = "eu.dranovo.packageintentservice.action.LAUNCH_PACKAGE"
        val ACTION_GET_PACKAGE_PATH = "eu.dranovo.packageintentservice.action.GET_PACKAGE_PATH"
        val ACTION_GET_PACKAGE_PATH_RESULT = "eu.dranovo.packageintentservice.action.ACTION_GET_PACKAGE_PATH_RESULT"

        /**
         * KEY_APK_URI_LIST holds Uri parcelables for ACTION_INSTALL but plain path strings for
         * ACTION_INSTALL_SPLIT_APK and its result broadcast.
         */
        val KEY_APK_URI_LIST = "key.apk.list"
        val KEY_FORCE_COPY_TO_CACHE = "key.FORCE_COPY_TO_CACHE"
        val KEY_URI = "key.uri"
        val KEY_PROGRESS = "key.progress"
        val KEY_PKG = "key.pkg"
        val KEY_DESTINATION = "key.destination"

        // argument keys:
        val COMMAND_KEY = "command_key"
        val RESULT_KEY = "result_key"
        val COMMAND_ID_KEY = "command_id_key"

        private const val SYNC_DIR_NAME = "package_cache"
    }

    /**
     * The constructor value is not kept as a property, so the mapping from Int lives only in
     * fromInt.
     */
    enum class PackageFilter(value: Int) {
        All(0),
        Enabled(1),
        Disabled(2);

        companion object {
            /**
             * Any value outside 0..2, such as 7 or -1, maps to All.
             */
            fun fromInt(value: Int) = when (value) {
                0 -> All
                1 -> Enabled
                2 -> Disabled
                else -> All
            }
        }
    }

    /**
     * True only while handleCriticalIntent is running. It is volatile and written under lock
     * because onDestroy and the receiver's IO coroutine read it from other threads.
     */
    @Volatile
    var started = false

    // Coroutine scope for this service
    val scope = MainScope()

    /**
     * Starts true, so no status notification is shown until a pause broadcast arrives. Read and
     * written only inside isForegroundLock.
     */
    var isAppForeground = true
    val isForegroundLock = Any()

    /**
     * The channel must exist before the receiver or showProgressNotification posts anything. The
     * receiver registered here is unregistered in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)
        val filter = IntentFilter()
        filter.addAction(Constants.ACTION_APP_PAUSED)
        filter.addAction(Constants.ACTION_APP_RESUMED)
        regRec(this, pauseResumeReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(pauseResumeReceiver)
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}


        // The unlocked first check skips the lock when the service is idle. The check under lock
        // confirms that a handler is still running. The exit runs on its own thread after 250 ms,
        // so onDestroy can return first.
        if (started) {
            synchronized(lock) {
                if (started) {
                    Log.d(TAG, "filter destroying");
                    // an operation is still running: exit the process shortly after
                    Thread {
                        Thread.sleep(250)
                        exitProcess(0)
                    }.start()
                }
            }
        }
        // Runs off the calling thread so that tearing down the client does not block onDestroy.
        // Because adbClient is lazy, this creates the client if no intent ever used it.
        Thread {
            try {
                adbClient.destroyAdbClient()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


    /**
     * On pause, the service becomes foreground and shows progress in a notification. On resume, it
     * drops the foreground notification.
     */
    private val pauseResumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Constants.ACTION_APP_PAUSED -> {
                    synchronized(isForegroundLock) {
                        isAppForeground = false
                    }
                    // Runs on IO. Since isAppForeground was just set to false, a "Processing"
                    // notification is posted only if a handler is currently running.
                    scope.launch(Dispatchers.IO) {
                        try {
                            startForegroundCompat(
                                this@PackageIntentService, NOTIFICATION_ID_SERVER_RUNNING,
                                createServerRunningNotification(this@PackageIntentService)
                            )
                            synchronized(lock) {
                                if (started) {
                                    showProgressNotification(
                                        "Processing",
                                        "Packages"
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            logException(e)
                        }
                    }
                    // promote adbService to foreground
                    try {
                        // AdbServerService is also asked to go foreground, so both services keep
                        // running while the app is in the background.
                        Intent(
                            this@PackageIntentService,
                            AdbServerService::class.java
                        ).apply {
                            action = Constants.ACTION_START_FOREGROUND
                        }.also {
                            startService(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logException(e)
                    }
                }

                // Only the foreground notification is removed here. A leftover status notification
                // is cancelled on the next showProgressNotification call, which now sees
                // isAppForeground as true.
                Constants.ACTION_APP_RESUMED -> {
                    synchronized(isForegroundLock) {
                        isAppForeground = true
                    }
                    stopForeground(true)
                }
            }
        }
    }

    /**
     * Returns the name unchanged if it is free. Otherwise it appends a counter before the
     * extension: when "base.apk" exists it tries "base_0.apk", then "base_1.apk", and so on up to
     * index 10000.
     */
    private fun getNextFreeFileName(parentDir: String, name: String): File {
        if (!File(parentDir, name).exists()) {
            return File(parentDir, name)
        }
        val file = File(parentDir, name)
        val fileName = file.nameWithoutExtension
        val extension = file.extension
        for (i in 0..10000) {
            val nextName = "${fileName}_${i}.${extension}"
            if (!File(parentDir, nextName).exists()) {
                return File(parentDir, nextName)
            }
        }
        // shouldn't happen
        Log.e(TAG, "Couldn't find available name! Shouldn't happen")
        return File(parentDir, name)
    }

    /**
     * Guards started. Shared by handleCriticalIntent, onDestroy and the pause branch of the
     * receiver.
     */
    val lock = Any()
    /**
     * Created on first use from the client token held by AdbServerService. All process methods
     * share this one client.
     */
    private val adbClient: AdbClient by lazy { AdbClient(AdbServerService.getClientToken(this)) }

    /**
     * Passed only to the install call in processInstall. It only logs what the client reports.
     */
    private val installResultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String?) {
            Log.d(TAG, "Install result: $result")
        }
    }

    /**
     * end sits in finally, so it runs even when the handler throws an Error that
     * handleCriticalIntent does not catch.
     */
    override fun onHandleIntent(intent: Intent?) {
        CriticalOperationTracker.begin()
        try {
            handleCriticalIntent(intent)
        } finally {
            CriticalOperationTracker.end()
        }
    }

    /**
     * Exceptions are caught so that started is always reset. A null intent or an unknown action
     * does nothing, but it still sets and clears the flag.
     */
    private fun handleCriticalIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }
        try {
            if (intent != null) {
                when (intent.action) {
                    ACTION_COMMAND_START -> processCommand(intent)
                    ACTION_INSTALL_SPLIT_APK -> processSplitInstall(intent)
                    ACTION_INSTALL -> processInstall(intent)
                    ACTION_PULL -> processPull(intent)
                    ACTION_UNINSTALL -> processUninstall(intent)
                    ACTION_LAUNCH_PACKAGE -> processLaunch(intent)
                    ACTION_GET_PACKAGE_PATH -> processGetPackagePath(intent)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        synchronized(lock) {
            started = false
        }
    }

    /**
     * Splits on single spaces and drops empty pieces: "  -d  -g " becomes ["-d", "-g"]. There is
     * no quoting, so a single argument cannot contain a space.
     */
    private fun parseInstallArgs(preferenceCustomInstallArgs: String): Array<String> {
        return preferenceCustomInstallArgs
            .split(" ")
            .filter { it.isNotBlank() }
            .toTypedArray()
    }

    /**
     * A missing COMMAND_KEY array throws here; handleCriticalIntent catches that and no result is
     * broadcast. A missing command id becomes -1 and is echoed back so the caller can match the
     * reply.
     */
    private fun processCommand(intent: Intent) {
        val cmd = intent.extras!!.getStringArray(COMMAND_KEY)!!
        val commandId = intent.getIntExtra(COMMAND_ID_KEY, -1)
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null

        val result = adbClient.execAdbCommand(device, *cmd)
        Log.d(TAG, "Command result: $result")
        // Adds an error-level log only for the split-APK command id, so that case stands out in
        // logs.
        if (commandId == PackageFragment.COMMAND_ID_INSTALL_SPLIT_APK) {
            Log.e(TAG, "installing split apk ${cmd.joinToString(" ")} result=${result}")
        }

        Intent(ACTION_COMMAND_RESULT).apply {
            `package` = packageName
            putExtra(RESULT_KEY, result)
            putExtra(COMMAND_ID_KEY, commandId)
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * Sends no reply of its own when it fails; the caller gets the broadcast below, tagged with
     * the same command id.
     */
    private fun processGetPackagePath(intent: Intent) {
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null

        val pkg = intent.getStringExtra(KEY_PKG)
        val result = adbClient.execAdbCommand(device, "shell", "pm path $pkg")
        // Output such as "package:/data/app/x/base.apk\n" becomes "/data/app/x/base.apk". When
        // there are several lines, only the first prefix is removed. A null result is sent as "".
        val path = result?.trim()?.removePrefix("package:")
        Intent(ACTION_GET_PACKAGE_PATH_RESULT).apply {
            `package` = packageName
            putExtra("key.result", path ?: "")
            putExtra(KEY_PKG, pkg)
            putExtra(COMMAND_ID_KEY, intent.getIntExtra(COMMAND_ID_KEY, -1))
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * Installs each URI one at a time and collects failures. It broadcasts progress per APK, then
     * one ACTION_INSTALLED result, and posts a final notification.
     */
    private fun processInstall(intent: Intent) {
        Log.d(TAG, "processInstall")
        val apkUriList = intent.getParcelableArrayListExtra<Uri>(KEY_APK_URI_LIST) ?: ArrayList()
        if (apkUriList.isEmpty()) {
            Log.e(TAG, "No apk uris provided")
            return
        }

        val forceCopyToCache = intent.getBooleanExtra(KEY_FORCE_COPY_TO_CACHE, false)
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null
        var installerPackage = ""
        val res = this
        // The installer name is used only when the switch is on and the stored name is not blank;
        // it is trimmed before use.
        if (PreferenceProvider.getDefaultSharedPreferences(res)
                .getBoolean(res.getString(R.string.key_specify_installer_package), false)
        ) {
            val pref = PreferenceProvider.getDefaultSharedPreferences(res)
                .getString(res.getString(R.string.pref_key_installer_name), "")
            installerPackage = if (pref!!.isNotBlank()) {
                pref.trim()
            } else ""
        }

        // i is the 1-based position shown in messages such as "Installing base.apk (2/3)".
        val failedApks = ArrayList<String>()
        val destDir = getDestDir(res)
        var i = 1
        for (uri in apkUriList) {

            val apkPath: String?
            var copied = false
            // The URI is copied into the cache when it cannot be read in place, or when the caller
            // forces a copy. The copy is deleted after the install attempt.
            if (!canReadUri(res, uri) || forceCopyToCache) {
                Log.d(TAG, "Cannot read uri $uri wit path ${Utils.getPath(res, uri)}")
                val result = "Syncing ($i/${apkUriList.size})"
                showProgressNotification(result, "Syncing to Cache")
                broadcastProgress(result)
                apkPath = copyUri(res, uri, destDir)
                copied = true
            } else {
                apkPath = Utils.getPath(res, uri)
            }

            // A URI that yields no path is skipped and is not added to failedApks.
            if (apkPath == null) continue
            val result = "Installing ${File(apkPath).name} ($i/${apkUriList.size})"
            showProgressNotification(result, "Installing...")
            broadcastProgress(result)


            // The argument order is: "install", then either the custom arguments or "-r -t", then
            // an optional "-i" with the installer, then the APK path. With custom args "-d -g" and
            // an installer set, this gives install -d -g -i <installer> <path>.
            val args = arrayListOf<String>( "install")

            val prefs = PreferenceProvider.getDefaultSharedPreferences(res)
            val isEnableCustomInstallArgs = prefs.getBoolean(getString(R.string.key_enable_custom_install_args), false)
            if (isEnableCustomInstallArgs) {
                val preferenceCustomInstallArgs = prefs.getString(getString(R.string.pref_key_custom_install_args),"")

                if (preferenceCustomInstallArgs?.isNotBlank() == true) {
                    args.addAll(parseInstallArgs(preferenceCustomInstallArgs))
                }
            } else {
                // default replace & enable test
                args.add("-r")
                args.add("-t")
            }

            if(installerPackage.isNotBlank()) {
                args.add("-i")
                args.add(installerPackage)
            }
            args.add(apkPath)
            Log.d(TAG, "tst custom args final=${args.joinToString("|")}")

            // This overload takes a listener and returns an exit code; any value other than 0
            // counts as a failure.
            val exitCode = adbClient.execAdbCommand(
                installResultListener, device,
                *args.toTypedArray()
            )

            if (exitCode != 0) {
                failedApks.add("Failed to install ${File(apkPath).name}")
            } else {
                // Runs on the main scope, once for each APK that installs successfully.
                scope.launch{
                    recordSuccessfullyUsed(this@PackageIntentService)
                }
            }
            Log.d(TAG, "install result=$exitCode ($apkPath)")
            // Only files copied by this loop are deleted; original source files are left as they
            // are.
            if (copied) File(apkPath).delete()
            i++
        }
        // The result extra is "success" when no APK failed; otherwise it holds the failure
        // messages joined together.
        Intent(ACTION_INSTALLED).apply {
            `package` = packageName
            if (failedApks.size > 0) {
                putExtra(RESULT_KEY, failedApks.joinToString { "${File(it).name}\n"})
            } else {
                putExtra(RESULT_KEY, "success")
            }

        }.also {
            sendBroadcast(it)
        }
        // This final notification plays sound and carries a custom action. Like every call here,
        // it appears only while the app is in the background.
        showProgressNotification(
            if (failedApks.size == 0 ) "All APKs installed successfully"
            else "Installation finished. Could not install ${failedApks.size}/${apkUriList.size} APKs", "Installation finished", Constants.ACTION_FINISHED_INSTALL_FROM_NOTIFICATION, true)

    }

    /**
     * monkey with one event starts the package's launcher activity. Characters at or below a space
     * are trimmed from the package name, and no result is broadcast.
     */
    private fun processLaunch(intent: Intent) {
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null
        val pkg = intent.getStringExtra(KEY_PKG)
        Log.d(TAG, "launching in service: $pkg")
        adbClient.execAdbCommand(device, "shell", "monkey -p ${pkg?.trim { it <= ' ' }}  1")
    }

    /**
     * The raw output of pm uninstall is broadcast; a null result becomes "".
     */
    private fun processUninstall(intent: Intent) {
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null
        val pkg = intent.getStringExtra(KEY_PKG)
        Log.d(TAG, "uninstalling in service: $pkg")
        val result = adbClient.execAdbCommand(device, "shell", "pm", "uninstall", pkg)
        Log.d(TAG, "uninstall result: $result")
        Intent(ACTION_UNINSTALLED).putExtra(RESULT_KEY, result ?: "").also {
            it.`package` = packageName
            sendBroadcast(it)
        }

    }

    /**
     * This is posted to the main looper and checked under isForegroundLock. It uses id
     * NOTIFICATION_ID_STATUS_CHANGED, separate from the foreground notification's
     * NOTIFICATION_ID_SERVER_RUNNING. A SecurityException from notify falls back to a toast.
     */
    private fun showProgressNotification(
        result: String,
        title: String? = null,
        customAction: String? = null,
        soundOn: Boolean = false
    ) {
        // Work is posted to the main looper, so callers on the worker thread never touch the
        // notification manager directly.
        android.os.Handler(mainLooper).post {
            synchronized(isForegroundLock) {
                if (!isAppForeground) {
                    val notification =
                        createServerRunningNotification(
                            this,
                            result,
                            title ?: "Installing",
                            soundOn,
                            false,
                            customAction
                        )
                    val nm = NotificationManagerCompat.from(this)

                    try {
                        nm.notify(NOTIFICATION_ID_STATUS_CHANGED, notification)
                    } catch (e: SecurityException) {
                        android.os.Handler(mainLooper).post {
                            Toast.makeText(
                                this,
                                getString(R.string.pair_err_missing_notification_permission),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }

                    }


                } else {
                    try {
                        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID_STATUS_CHANGED)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }

    }


    /**
     * Sent whether the app is in the foreground or not, so the UI always receives progress, while
     * notifications cover only the background case.
     */
    fun broadcastProgress(result: String) {
        Intent(ACTION_INSTALL_PROGRESS).apply {
            `package` = packageName
            putExtra(RESULT_KEY, result)
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * The directory is not created here; copyUri receives this path as its destination.
     */
    fun getDestDir(context: Context): String {
        return File(context.externalCacheDir, APK_INSTALL_TMP_DIR).absolutePath
    }

    /**
     * Both timeout overloads call stopServiceAfterForegroundTimeout before the superclass handler.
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
     * Pulls every APK path of a package into the destination and gives each file a free name. It
     * then broadcasts one message and the list of files that were written.
     */
    fun processPull(intent: Intent) {
        val rawPackage = intent.getStringExtra(KEY_PKG)
        val destination = intent.getStringExtra(KEY_DESTINATION)
        val device = if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
            "key.android.device"
        )
        else null


        val result = adbClient.execAdbCommand(device, "shell", "pm path $rawPackage")
        // Splitting pm path output on "package:" gives one piece per APK; an app with split APKs
        // yields several. The empty piece before the first prefix is skipped as blank.
        val paths = result?.split("package:")
        var pulledPath = "error"
        val destinations = ArrayList<String>()
        paths?.forEach { path ->
            var sanitized = path.replace("\n", "")
            sanitized = sanitized.replace("\r", "")
            if (sanitized.isBlank()) return@forEach
            // Each path is checked against the destination. If the destination is not writable,
            // the error message is stored and nothing is pulled.
            if (destination != null && !File(destination).canWrite()) {
                Log.e(TAG, "cannot pull to $destination: not writable")
                pulledPath = "Error pulling package: $destination is not writable"
                return@forEach
            }
            val file = getNextFreeFileName(destination ?: "", File(sanitized).name)
            try {
                var pullOutput =
                    adbClient.execAdbCommand(device, "pull", sanitized, file.absolutePath)
                // Output is cut to 2000 characters plus a marker, which keeps the broadcast extra
                // small.
                if (pullOutput != null && pullOutput.length > 2000) {
                    pullOutput = pullOutput.substring(0, 2000) + "... [truncated]"
                }
                // Each path overwrites pulledPath, so the broadcast carries only the message for
                // the last path processed. destinations lists every successful file.
                pulledPath = "Pulled to $destination ($pullOutput)\n"
                Log.d(TAG, "tst pulling $sanitized into $destination: $pulledPath")
                destinations.add(file.absolutePath)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "Out of memory pulling package $rawPackage", e)
                pulledPath = "Out of memory error! The pulled package might be too large."

            } catch (e: Exception) {
                Log.e(TAG, "Error pulling package $rawPackage", e)
                pulledPath = "Error pulling package: ${e.message}"
            }

        }

        Intent(ACTION_PULL_FINISHED).apply {
            `package` = packageName
            putExtra(RESULT_KEY, pulledPath)
            putStringArrayListExtra(KEY_DESTINATION, destinations)
        }.also {
            sendBroadcast(it)
        }
    }

    /**
     * Installs all given APK paths in one install-multiple call with fixed "-r -t" flags; the
     * custom-argument preference is not applied here. The list extra is required; if it is
     * missing, the exception is caught in handleCriticalIntent.
     */
    fun processSplitInstall(intent: Intent) {
        val device =
            if (intent.hasExtra("key.android.device")) intent.getParcelableExtra<AndroidDevice>(
                "key.android.device"
            ) else null

        val apks = intent.getStringArrayListExtra(KEY_APK_URI_LIST)
        val list = ArrayList<String>(apks!!)
        var installerPackage = ""
        val prefs = PreferenceProvider.getDefaultSharedPreferences(this)
        val specifyInstaller = prefs.getBoolean(getString(R.string.key_specify_installer_package), false)
        if (specifyInstaller) {
            installerPackage = prefs.getString(getString(R.string.pref_key_installer_name), "") ?: ""
            if (installerPackage.isNotBlank()) {
                installerPackage = installerPackage.trim()
            }
        }

        val args = if (installerPackage.isBlank()) {
            arrayOf(
                "install-multiple",
                "-r", "-t",
                *list.toTypedArray()
            )
        } else {
            arrayOf(
                "install-multiple",
                "-r", "-t",  "-i", installerPackage,
                *list.toTypedArray()
            )
        }

        // A null result is sent as "". The original path list is echoed back so the receiver can
        // tell which install finished.
        val result = adbClient.execAdbCommand(device, *args)
        Intent().setAction(
            ACTION_INSTALL_SPLIT_APK_RESULT
        ).apply {
            `package` = packageName
            putExtra("key.result", result ?: "")
            putExtra(KEY_APK_URI_LIST, apks)
        }.also {
            sendBroadcast(it)
        }

    }
}
