/*
 * Lists backup archives from three sources (the service's backup directory, its sync directory and
 * imported paths kept in shared preferences), shows them in a filterable RecyclerView, and
 * forwards create, restore, extract, import and remove requests to BackupService as started
 * intents. Results come back asynchronously as broadcasts that backupServiceReceiver dispatches,
 * so most flows run as request now and finish in a later receiver call. listItems is the adapter's
 * own list and is always rebuilt from unfilteredListItems plus filterStr. Dialog results return
 * through onActivityResult, keyed by the request codes in the companion. Receivers are registered
 * in onResume and unregistered in onPause, so service results are only handled while the fragment
 * is resumed.
 */
package eu.dranovo.hackendebug.backup

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics
import eu.dranovo.hackendebug.utils.ConfirmationDialog
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.GenericDisclaimerDialog
import eu.dranovo.hackendebug.utils.PasswordDialog
import eu.dranovo.hackendebug.utils.ProgressDialog
import eu.dranovo.hackendebug.utils.TabSelectedListener
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec

import java.io.File
import java.util.Collections
import java.util.Locale

/**
 * Also implements ProgressDialog.CancelListener so cancelling any progress dialog it shows stops
 * the running BackupService.
 */
class BackupFragment : Fragment(), ProgressDialog.CancelListener {

    /**
     * Request code for the runtime storage permission asked before opening the import file picker;
     * onRequestPermissionsResult matches on it.
     */
    private val CODE_IMPORT_PERMISSION = 4379

    /**
     * Handed by reference to BackupAdapter in initView, so it must be mutated in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    private val listItems: MutableList<File> = ArrayList()
    /**
     * Full sorted list from every source; the search filter always works from a copy of this so
     * widening a query brings items back.
     */
    private val unfilteredListItems: MutableList<File> = ArrayList()

    /**
     * Installed packages reported by the service's package.list broadcast; an empty list makes the
     * backup-dialog flow request it first.
     */
    private val packageList = ArrayList<String>()

    private var adapter: BackupAdapter? = null
    private var listRv: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var layoutManager: FixLinearLayoutManager? = null

    private var menu: Menu? = null
    private var searchView: SearchView? = null
    /**
     * Limit in bytes for the temporary extraction directory checked in clickListener; only its
     * initial value is set in this class.
     */
    private var maxBackupTmpSize: Long = 0
    private var tabSelectedListener: TabSelectedListener? = null

    /**
     * Current search text; null or empty means no filtering.
     */
    private var filterStr: String? = ""

    /**
     * Host activity captured in onAttach; read when building each service intent to pick the
     * target device.
     */
    @Volatile
    private var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * Device last read from adbDeviceHolder, refreshed on every request and on the connected
     * broadcast.
     */
    private var currentDevice: AndroidDevice? = null
    private val lock = Any()
    /**
     * Set when the backup dialog was requested before packageList arrived, so the package.list
     * handler opens the dialog once the list is in.
     */
    private var shouldShowBackupDialog: Boolean = false

    /**
     * Keeps only files whose name contains filterStr, ignoring case under Locale.ROOT; e.g. filter
     * "A.AB" keeps "backup_a.ab" since both lowercase to a match. On null or empty filter the list
     * is left untouched.
     */
    private fun applyFilter(list: MutableList<File>, filterStr: String?) {
        if (filterStr == null || filterStr == "" || filterStr.isEmpty()) return

        val tmpList = ArrayList<File>(list.size)
        for (item in list) {
            if (item.name.lowercase(Locale.ROOT).contains(filterStr.lowercase(Locale.ROOT))) {
                tmpList.add(item)
            }
        }

        // Writes results back into the caller's list so callers that pass listItems see the
        // filtered content without reassigning it.
        list.clear()
        list.addAll(tmpList)
    }

    /**
     * Deletes the direct children of tmp; File.delete removes files and empty directories only, so
     * non-empty subdirectories stay and failures are ignored.
     */
    private fun cleanBackupTmp(tmp: File) {
        tmp.listFiles()?.forEach { it.delete() }
    }

    /**
     * Adds the file's absolute path to the imported set; isBackupImportedInPrefs,
     * loadFromSharedPrefs and removeImportedFromPrefs read the same key.
     */
    private fun importBackupToPrefs(f: File) {
        val set = requireContext().getSharedPreferences(
                BACKUP_PREFS,
                Context.MODE_PRIVATE
        ).getStringSet(
                KEY_IMPORTED,
                HashSet()
        )!!
        set.add(f.absolutePath)

        // clear() wipes every key in BACKUP_PREFS before the set is written, so KEY_IMPORTED is
        // the only entry that survives; commit() writes synchronously.
        requireContext().getSharedPreferences(
                BACKUP_PREFS,
                Context.MODE_PRIVATE
        ).edit().clear()
                .putStringSet(KEY_IMPORTED, set).commit()
    }

    /**
     * Binds the list views once per onCreateView; the listeners assigned to the adapter are the
     * BackupActionListener fields declared further down.
     */
    private fun initView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh)
        swipeRefreshLayout!!.setOnRefreshListener {
            // Below Android Q a pull to refresh also stops a running BackupService before
            // reloading.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Utils.killServiceIfRunning(context, BackupService::class.java)
            }
            refresh()
        }

        listRv = v.findViewById(R.id.rv_backup_list)
        // Tapping the list moves focus off the search field and hides the keyboard; returning
        // false lets the RecyclerView still handle the touch.
        listRv!!.setOnTouchListener { _, _ ->
            listRv!!.requestFocus()
            Utils.hideSoftKeyboard(context, view)
            false
        }
        layoutManager = FixLinearLayoutManager(context)
        listRv!!.layoutManager = layoutManager

        adapter = BackupAdapter(
                context,
                listItems,
                restoreListener,
                shareListener,
                removeListener,
                clickListener
        )
        listRv!!.adapter = adapter
    }

    /**
     * Matches by exact absolute path string, so a path written in a different form does not count
     * as imported.
     */
    private fun isBackupImportedInPrefs(backupFilePath: String): Boolean {
        val set =
                requireContext().getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                        .getStringSet(
                                KEY_IMPORTED,
                                HashSet()
                        )!!
        return set.contains(backupFilePath)
    }

    /**
     * Rebuilds both lists from scratch; sources are read in order backup dir, sync dir, prefs with
     * no deduplication, so a file reachable from two sources appears twice.
     */
    private fun loadBackupList() {
        unfilteredListItems.clear()
        listItems.clear()

        loadFromBackupDir()
        loadFromSyncDir()
        loadFromSharedPrefs()

        // Sorts ascending by modification time, oldest first; e.g. files modified at 100 and 200
        // end up as 100 then 200, and equal times keep their relative order.
        Collections.sort(
                unfilteredListItems,
                Comparator { f1: File, f2: File ->
                    if (f1.lastModified() < f2.lastModified()) return@Comparator -1
                    if (f1.lastModified() > f2.lastModified()) return@Comparator 1
                    return@Comparator 0
                })

        // Clone the list so that we keep the unfiltered items
        listItems.addAll(unfilteredListItems)

        // Re-applies the active search so a reload while a query is typed keeps the list filtered.
        applyFilter(listItems, filterStr)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Adds every entry of the backup directory, directories included; a missing directory or a
     * failed listFiles adds nothing.
     */
    private fun loadFromBackupDir() {
        val backupDir = File(BackupService.getBackupDirPath(context))
        if (backupDir.exists()) {
            val files = backupDir.listFiles()
            if (files != null) {
                for (f in files) {
                    unfilteredListItems.add(f)
                }
            }
        }
    }

    /**
     * Adds imported files that still exist and drops missing ones from the set through the
     * iterator, then stores the pruned set back.
     */
    private fun loadFromSharedPrefs() {
        val set: MutableSet<String> =
                requireContext().getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                        .getStringSet(
                                KEY_IMPORTED,
                                HashSet()
                        )!!
        val i: MutableIterator<String> = set.iterator()
        while (i.hasNext()) {
            val backupFilePath: String = i.next()
            val backupFile = File(backupFilePath)
            if (backupFile.exists()) {
                unfilteredListItems.add(backupFile)
            } else {
                i.remove()
            }
        }

        // Same clear-then-put write as importBackupToPrefs, so the stored set always matches what
        // was just listed.
        requireContext().getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                .edit().clear().putStringSet(KEY_IMPORTED, set).commit()
    }

    /**
     * Mirrors loadFromBackupDir for the directory that receives files copied in by a sync request.
     */
    private fun loadFromSyncDir() {
        val syncDir = File(BackupService.getSyncDirPath(context))
        if (syncDir.exists()) {
            val files = syncDir.listFiles()
            if (files != null) {
                for (f in files) {
                    unfilteredListItems.add(f)
                }
            }
        }
    }

    /**
     * Handles the file picker result: a readable local path is checked and recorded as imported;
     * otherwise the URI is handed to BackupService to copy in, and that outcome arrives later as
     * the synced broadcast handled by processSynced.
     */
    private fun processImportResult(i: Intent?) {
        if (i != null) {
            Analytics.logAnalyticsEvent(context, "backup_import")

            val uri = i.data
            // Resolves the picked URI to a filesystem path; a null result sends the flow to the
            // sync branch.
            val inputFile = Utils.getPath(context, uri)

            if (inputFile != null && File(inputFile).canRead()) {
                Log.i(TAG, "Received file path for install: $inputFile")

                var backup = File(inputFile)

                if (!backup.exists()) {
                    Snackbar.make(
                            requireView(),
                            getString(R.string.backup_error_invalid_path),
                            Snackbar.LENGTH_LONG
                    ).show()
                    return
                }

                // Retries with any "file:" scheme prefix stripped, e.g. "file:/sdcard/x.ab"
                // becomes "/sdcard/x.ab".
                if (!backup.canRead()) {
                    backup =
                            File(inputFile.removePrefix("file:"))
                }

                if (backup.isDirectory) {
                    Toast.makeText(
                            context,
                            context?.getText(R.string.err_selected_file_is_dir),
                            Toast.LENGTH_LONG
                    )
                            .show()
                }

                // setReadable and setWritable report failure by returning false, so the catch only
                // runs if they throw.
                if (!backup.canRead()) {
                    try {
                        backup.setReadable(true)
                        backup.setWritable(true)
                    } catch (e: Exception) {
                        Toast.makeText(
                                context,
                                context?.getString(R.string.err_cannot_set_file_to_readable),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                if (!backup.canRead()) {
                    var msg =
                            getString(R.string.backup_error_no_read_permission) + ": " + inputFile
                    if (Utils.needsReadStoragePermission(context)) {
                        msg += getString(R.string.backup_error_no_read_permission_sufix)
                    }
                    Snackbar.make(requireView(), msg, Snackbar.LENGTH_LONG).show()
                }

                try {
                    // Only files BackupArchive recognises as backups are recorded; the imported
                    // file shows up at the next loadBackupList, such as the refresh in onResume.
                    if (BackupArchive.isBackupFile(backup)) {
                        importBackupToPrefs(backup)
                    } else {
                        Snackbar.make(
                                requireView(),
                                getString(R.string.backup_error_format),
                                Snackbar.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                            context,
                            context?.getString(R.string.backup_error_could_not_import),
                            Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // The progress dialog uses CODE_IMPORT_CANCEL so cancelling it reaches onCancel,
                // which stops the service doing the sync.
                ProgressDialog.show(
                        this,
                        context?.getString(R.string.syncing_ellipsis),
                        CODE_IMPORT_CANCEL
                )
                Utils.requestSync(
                        context,
                        uri,
                        BackupService::class.java,
                        "eu.dranovo.hackendebug.full.backupservice.sync"
                )
            }
        } else {
            Snackbar.make(
                    requireView(),
                    getText(R.string.err_cannot_import_backup_from_location),
                    Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Handles the service's synced broadcast: "key.result" is the copied file path and "key.error"
     * an optional message; a copied file that is not a backup archive is deleted before the list
     * reloads.
     */
    private fun processSynced(i: Intent) {
        val result = i.getStringExtra("key.result")
        val error = i.getStringExtra("key.error")
        if (result != null) {
            try {
                val f = File(result)

                if (f.exists() && !BackupArchive.isBackupFile(f)) {
                    Snackbar.make(
                            requireView(),
                            getString(R.string.backup_error_format),
                            Snackbar.LENGTH_LONG
                    ).show()
                    f.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadBackupList()
        }

        // The progress dialog is only hidden when this tab is the selected one; with no tab
        // listener it stays up.
        if (tabSelectedListener != null && tabSelectedListener!!.isSelected(this)) {
            ProgressDialog.hide(this)
        }

        if (error != null) {
            Snackbar.make(requireView(), error, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Reloads the local list and, when this tab is showing or no tab listener exists, asks the
     * service for the package list, whose reply arrives through backupServiceReceiver.
     */
    private fun refresh() {
        loadBackupList()
        if (tabSelectedListener == null || tabSelectedListener!!.isSelected(this)) {
            tryRequestPackageList()
        }
    }

    /**
     * Subscribes to every result broadcast BackupService sends back; onPause unregisters it, so
     * the calls must stay paired with onResume.
     */
    private fun registerBackupReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("eu.dranovo.hackendebug.full.backupservice.package.list")
        intentFilter.addAction("eu.dranovo.hackendebug.full.backupservice.performed.backup")
        intentFilter.addAction("eu.dranovo.hackendebug.full.backupservice.performed.restore")
        intentFilter.addAction("eu.dranovo.hackendebug.full.backupservice.extracted.tar")
        intentFilter.addAction("eu.dranovo.hackendebug.full.backupservice.synced")
        requireContext().regRec(backupServiceReceiver, intentFilter)
    }

    /**
     * Device connect and disconnect come through regRec, while device selection uses
     * LocalBroadcastManager; unregisterDeviceChangeReceivers undoes both in the same way.
     */
    private fun registerDeviceChangeReceivers() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("action.adb.device.connected")
        intentFilter.addAction("action.adb.device.disconnected")
        requireContext().regRec(deviceChangeReceiver, intentFilter)

        val deviceSelectedFilter = IntentFilter("bugjaeger.action.device.selected")
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(deviceSelectedReceiver, deviceSelectedFilter)
    }

    /**
     * Removes only the stored path, leaving the file on disk; failures are printed and ignored.
     */
    private fun removeImportedFromPrefs(backupFilePath: String) {
        try {
            // Remove from imported list
            val set: MutableSet<String> =
                    requireContext().getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                            .getStringSet(
                                    KEY_IMPORTED,
                                    HashSet()
                            )!!
            set.remove(backupFilePath)

            requireContext().getSharedPreferences(BACKUP_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .putStringSet(KEY_IMPORTED, set)
                    .commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts a backup into the backup directory. Any running service is stopped first so the new
     * intent starts a fresh run.
     */
    private fun requestBackup(
            name: String,
            backupParams: ArrayList<String>,
            packages: ArrayList<String>
    ) {
        // Make sure we have dir to place the backup
        val backupDir = File(BackupService.getBackupDirPath(context))
        if (!backupDir.exists()) backupDir.mkdirs()

        val intent = Intent(context, BackupService::class.java)

        if (Utils.isServiceRunning(context, BackupService::class.java)) {
            Log.d(TAG, "Killing from requestBackup")
            requireContext().stopService(intent)
        }

        intent.action = "eu.dranovo.hackendebug.full.backupservice.perform.backup"
        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null) {
            intent.putExtra("key.android.device", currentDevice as Parcelable)
        }

        // Builds the argument list: "-f <backupDir>/<name>", then the dialog's params, then "-apk
        // <package>" per package. E.g. name "b.ab", params ["-apk","-shared"], packages ["com.a"]
        // give ["-f","<dir>/b.ab","-shared","-apk","com.a"].
        val params = ArrayList<String>()
        params.add("-f")
        params.add(BackupService.getBackupDirPath(context) + "/" + name)
        params.addAll(backupParams)

        if (!packages.isEmpty()) {
            // ArrayList.remove(Object) drops only the first "-apk", so a single flag from the
            // dialog is replaced by the per-package flags added below.
            params.remove("-apk")
        }
        for (tmpPackage in packages) {
            if (tmpPackage != null) {
                params.add("-apk")
                params.add(tmpPackage)
            }
        }

        intent.putStringArrayListExtra("key.backup.params", params)
        Log.d(TAG, "requesting backup " + TextUtils.join(" ", params))
        requireContext().startService(intent)
    }

    /**
     * Asks the service to unpack a backup into the temp directory; password is null for
     * unencrypted archives and the extracted.tar broadcast carries the result.
     */
    private fun requestExtractTar(backupFilePath: String, password: String?) {
        val intent = Intent(context, BackupService::class.java)

        if (Utils.isServiceRunning(context, BackupService::class.java)) {
            requireContext().stopService(intent)
        }

        intent.action = "eu.dranovo.hackendebug.full.backupservice.extract.tar"
        intent.putExtra("key.backup.file", backupFilePath)
        intent.putExtra("key.backup.password", password)
        requireContext().startService(intent)
    }

    /**
     * Starts a restore of the archive at path on the current device; unlike requestBackup, this
     * method shows its own progress dialog after starting the service.
     */
    private fun requestRestore(path: String) {
        // Make sure we have dir to place the backup
        val backupDir = File(BackupService.getBackupDirPath(context))
        if (!backupDir.exists()) backupDir.mkdirs()

        val intent = Intent(context, BackupService::class.java)

        if (Utils.isServiceRunning(context, BackupService::class.java)) {
            Log.d(TAG, "Killing from requestResore")
            requireContext().stopService(intent)
        }

        intent.action = "eu.dranovo.hackendebug.full.backupservice.perform.restore"
        currentDevice = adbDeviceHolder?.device
        if (currentDevice != null) {
            intent.putExtra("key.android.device", currentDevice as Parcelable)
        }

        intent.putExtra("key.backup.params", path)
        requireContext().startService(intent)
        ProgressDialog.show(
                this,
                getString(R.string.restoring_x, File(path).name),
                RESTORE_CODE
        )
    }

    /**
     * The target fragment and code route the dialog's answer to onActivityResult, where
     * REMOVE_CODE triggers the deletion.
     */
    private fun showConfirmationDialog(path: String, msg: String, code: Int) {
        val removeDialog = ConfirmationDialog.create(path, msg)
        if (!removeDialog.isAdded && !removeDialog.isVisible) {
            removeDialog.setTargetFragment(this, code)
            removeDialog.show(fragmentManager)
        }
    }

    /**
     * Answer returns to onActivityResult under PASSWORD_DIALOG_CODE with the password and this
     * backup path as extras.
     */
    private fun showPasswordDialog(backupPath: String) {
        val dialog = PasswordDialog.create(backupPath)
        if (!dialog.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(this, PASSWORD_DIALOG_CODE)
            dialog.show(fragmentManager)
        }
    }

    /**
     * Opens BackupActivity on an extracted backup; isCompressed is derived by the caller from the
     * original archive path.
     */
    private fun startBackupActivity(path: String, isCompressed: Boolean) {
        val backupActivityIntent = Intent(context, BackupActivity::class.java)
        backupActivityIntent.putExtra("key.backup.file.path", path)
        backupActivityIntent.putExtra("key.compressed", isCompressed)
        requireContext().startActivity(backupActivityIntent)
    }

    /**
     * Requests the device's package list; if starting the service throws, it logs and retries
     * after 500 ms on the main looper, and repeats until a start succeeds.
     */
    private fun tryRequestPackageList() {
        try {
            val intent = Intent(context, BackupService::class.java)
            intent.action = "eu.dranovo.hackendebug.full.backupservice.get.package.list"
            currentDevice = adbDeviceHolder?.device
            if (currentDevice != null) {
                intent.putExtra("key.android.device", currentDevice as Parcelable)
            }
            requireContext().startService(intent)
        } catch (e: Exception) {
            // If requireContext throws because the fragment is detached, this inner catch ends the
            // retry loop instead of crashing.
            try {
                e.logException()
                Handler(requireContext().mainLooper)
                        .postDelayed(
                                { tryRequestPackageList() },
                                500
                        )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    private fun unregisterDeviceChangeReceivers() {
        requireContext().unregisterReceiver(deviceChangeReceiver)
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(deviceSelectedReceiver)
    }

    /**
     * Dispatches results from the backup, confirmation, password dialogs and the file picker; each
     * branch requires both its request code and its positive result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "activity result = $requestCode")

        if (requestCode == BACKUP_DIALOG_DISMISSED_CODE && resultCode == BackupDialog.RESULT_BACKUP) {
            // The backup file name travels under "key.package"; all three extras must be present
            // before a backup is started.
            val backupName: String? = data!!.getStringExtra("key.package")
            val params: ArrayList<String>? = data.getStringArrayListExtra("key.params")
            val packages: ArrayList<String>? =
                    data.getStringArrayListExtra("key.package.list")

            if (backupName != null && params != null && packages != null) {
                requestBackup(backupName, params, packages)

                ProgressDialog.show(
                        this,
                        getString(R.string.creating_backup_x, backupName),
                        BACKUP_DIALOG_DISMISSED_CODE
                )
            }
        } else if (requestCode == REMOVE_CODE && resultCode == ConfirmationDialog.ACTION_DISMISS_YES) {
            val target = data!!.getStringExtra("ConfirmationDialog.key.package")
            if (target != null) {
                val targetFile = File(target)
                if (targetFile.exists()) {
                    // Only delete from storage if it wasn't user imported
                    // Otherwise we just want to clear it from prefs
                    if (!isBackupImportedInPrefs(targetFile.absolutePath))
                        targetFile.delete()
                    else removeImportedFromPrefs(targetFile.absolutePath)
                }
                loadBackupList()
            }
        } else if (requestCode == PASSWORD_DIALOG_CODE && resultCode == PasswordDialog.ACTION_DISMISS_YES) {
            // The password dialog reuses ConfirmationDialog's extra keys: "key.package" holds the
            // password and "key.extra" the archive path.
            val password = data!!.getStringExtra("ConfirmationDialog.key.package")
            val backupPath = data.getStringExtra("ConfirmationDialog.key.extra")

            // The password is checked locally before the extraction is started; a wrong password
            // only shows a snackbar.
            if (BackupArchive.isCorrectPassword(backupPath, password)) {
                requestExtractTar(backupPath!!, password)
                ProgressDialog.show(
                        this,
                        getString(R.string.loading_elipsis),
                        EXTRACT_TAR_CODE
                )
            } else {
                Snackbar.make(
                        requireView(),
                        getString(R.string.err_password_incorrect),
                        Snackbar.LENGTH_LONG
                ).show()
            }
        } else if (requestCode == CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            processImportResult(data)
        }
    }

    /**
     * The host activity supplies both the device source and the tab state when it implements those
     * interfaces; otherwise the fields stay null and requests go out without a device extra.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AdbDeviceHolder) {
            synchronized(lock) {
                adbDeviceHolder = context
            }
        }

        if (context is TabSelectedListener) {
            tabSelectedListener = context
        }
    }

    /**
     * Any cancel code, whether backup, restore, extract or import sync, stops the whole
     * BackupService.
     */
    override fun onCancel(cancelCode: Int) {
        Utils.killServiceIfRunning(context, BackupService::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        inflater.inflate(R.menu.backup_fragment_menu, menu)
        Utils.fixSearchViewColor(context, menu)

        // The search view is taken from the menu each time it is created, so its listener is
        // attached anew with every menu inflation.
        searchView =
                MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Always filters a fresh copy of unfilteredListItems, so deleting characters restores
            // items a longer query had hidden; an empty query shows everything.
            fun performFiltering(query: String) {
                filterStr = query
                listItems.clear()

                if (filterStr == null || filterStr == "") {
                    listItems.addAll(unfilteredListItems)
                } else {
                    val list = ArrayList(unfilteredListItems)
                    applyFilter(list, filterStr)
                    listItems.addAll(list)
                }
                adapter!!.notifyDataSetChanged()
            }

            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                // Clearing focus on submit hides the keyboard while leaving the query in place.
                searchView!!.clearFocus()
                return true
            }
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val root = inflater.inflate(R.layout.backup_fragment, container, false)
        setHasOptionsMenu(true)
        initView(root)
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When storage permission is needed the picker opens from onRequestPermissionsResult;
        // otherwise it opens straight away with CODE_IMPORT.
        if (item.itemId == R.id.action_import) {
            if (Utils.needsStoragePermission(context)) {
                requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        CODE_IMPORT_PERMISSION
                )
            } else {
                Utils.performFileSearch(this, "*/*", CODE_IMPORT)
            }
        }

        // Always defers to the superclass, so the import item is not reported as consumed.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregisters everything onResume registered; a service reply arriving while paused is not
     * received, and the next onResume refresh reloads the list.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(createBackupReceiver)
        requireContext().unregisterReceiver(backupServiceReceiver)
        unregisterDeviceChangeReceivers()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            if (requestCode == CODE_IMPORT_PERMISSION) {
                // A denial only shows a toast; the picker opens either way, since content URIs can
                // still be synced in through the service.
                if (grantResults.isNotEmpty() &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED
                ) {
                    Utils.showLongToast(
                            context,
                            getString(R.string.no_push_storage_permission)
                    )
                }

                Utils.performFileSearch(this, "*/*", CODE_IMPORT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The service receiver is registered before refresh so the package.list reply to refresh's
     * request cannot be missed.
     */
    override fun onResume() {
        super.onResume()
        registerBackupReceiver()
        refresh()
        registerDeviceChangeReceivers()

        // Catch request to show backup dialog
        val showDialogFilter = IntentFilter(ACTION_SHOW_BACKUP_DIALOG)
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(createBackupReceiver, showDialogFilter)
    }

    /**
     * Clears the query when this page is hidden; listItems keeps the old filtered content until
     * the next loadBackupList or search.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Reset the filter when the fragment gets hidden
        if (!menuVisible) {
            filterStr = ""
        }
    }

    /**
     * Handles the local show-backup-dialog broadcast: after the disclaimer is accepted it opens
     * the backup dialog, or first fetches the package list and lets the package.list handler open
     * it.
     */
    var createBackupReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_SHOW_BACKUP_DIALOG) {
                val dialog = GenericDisclaimerDialog.create(
                        getString(R.string.disclaimer_title),
                        getString(R.string.backup_disclaimer),
                        KEY_BACKUP_DISCLAIMER
                )
                dialog.show(this@BackupFragment) {
                    Log.d(TAG, "Disclaimer agreed for restore")
                    if (packageList.size == 0) {
                        shouldShowBackupDialog = true
                        tryRequestPackageList()
                    } else {
                        showBackupDialog()
                    }
                }
            }
        }
    }

    /**
     * Ignored while the fragment is not visible; connect only updates the cached device, while
     * disconnect reloads and asks for a new package list.
     */
    private val deviceChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isVisible) {
                val action: String? = intent.action

                Log.d(TAG, "Device change detected $action")

                if (action == "action.adb.device.connected") {
                    currentDevice = adbDeviceHolder?.device
                } else if (action == "action.adb.device.disconnected") {
                    refresh()
                }
            }
        }
    }

    /**
     * Any device selection reloads the list and requests packages for the newly chosen device.
     */
    private val deviceSelectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    /**
     * Central handler for BackupService replies; each branch stops the refresh spinner and hides
     * the progress dialog only when this tab is selected.
     */
    var backupServiceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action
            Log.d(TAG, "Received action $action")
            if (action != null) {
                when (action) {
                    "eu.dranovo.hackendebug.full.backupservice.synced" -> processSynced(intent)
                    "eu.dranovo.hackendebug.full.backupservice.package.list" -> {
                        swipeRefreshLayout!!.isRefreshing = false

                        if (tabSelectedListener != null && tabSelectedListener!!.isSelected(this@BackupFragment)) {
                            ProgressDialog.hide(this@BackupFragment)
                        }

                        val result = intent.getStringArrayListExtra("key.result")
                        if (result != null) {
                            packageList.clear()
                            packageList.addAll(result)
                        }

                        // Finishes the flow started in createBackupReceiver when the package list
                        // was still empty at that time.
                        if (shouldShowBackupDialog) {
                            shouldShowBackupDialog = false
                            showBackupDialog()
                        }
                    }
                    "eu.dranovo.hackendebug.full.backupservice.extracted.tar" -> {
                        swipeRefreshLayout!!.isRefreshing = false

                        if (tabSelectedListener != null && tabSelectedListener!!.isSelected(this@BackupFragment)) {
                            ProgressDialog.hide(this@BackupFragment)
                        }
                        val result = intent.getStringExtra("key.result")
                        val backupFilePath =
                                intent.getStringExtra("key.backup.file")
                        if (result != null && backupFilePath != null) {
                            // The extracted path opens in BackupActivity, with compression judged
                            // from the original archive path.
                            startBackupActivity(result, BackupArchive.isCompressed(backupFilePath))
                        }
                    }
                    "eu.dranovo.hackendebug.full.backupservice.performed.backup" -> {
                        swipeRefreshLayout!!.isRefreshing = false

                        if (tabSelectedListener != null && tabSelectedListener!!.isSelected(this@BackupFragment)) {
                            ProgressDialog.hide(this@BackupFragment)
                        }
                        val error =
                                intent.getStringExtra("key.error")
                        Log.d(TAG, "backup result=" + intent.getStringExtra("key.result"))
                        // Reloads even on error so a partly written archive shows up in the list.
                        loadBackupList()
                        if (error != null) {
                            Snackbar.make(view!!, getString(R.string.error_x, error), Snackbar.LENGTH_SHORT).show()
                        }
                        Analytics.logAnalyticsEvent(this@BackupFragment.context, "backup_create")
                    }
                    "eu.dranovo.hackendebug.full.backupservice.performed.restore" -> {
                        swipeRefreshLayout!!.isRefreshing = false

                        if (tabSelectedListener != null && tabSelectedListener!!.isSelected(this@BackupFragment)) {
                            ProgressDialog.hide(this@BackupFragment)
                        }

                        val result = intent.getStringExtra("key.result")
                        if (result != null) {
                            Snackbar.make(
                                    view!!,
                                    result,
                                    Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        Analytics.logAnalyticsEvent(this@BackupFragment.context, "backup_restore")
                    }
                }
            }
        }
    }

    /**
     * Each restore first requires the backup disclaimer; the restore starts only from the accept
     * callback.
     */
    private val restoreListener: BackupActionListener =
            BackupActionListener { backupFile ->
                val disclaimer = GenericDisclaimerDialog.create(
                        getString(R.string.disclaimer_title),
                        getString(
                                R.string.backup_disclaimer
                        ),
                        KEY_BACKUP_DISCLAIMER
                )
                disclaimer.show(this@BackupFragment) {
                    Log.d(TAG, "Disclaimer agreed for backup")
                    requestRestore(backupFile.absolutePath)
                }
            }

    /**
     * Only opens the confirmation; the file is removed in onActivityResult when the user answers
     * yes.
     */
    private val removeListener: BackupActionListener =
            BackupActionListener { backupFile ->
                showConfirmationDialog(
                        backupFile.absolutePath,
                        "Remove " + backupFile.name + "?",
                        REMOVE_CODE
                )
            }

    private val shareListener: BackupActionListener =
            BackupActionListener { backupFile ->
                Utils.shareFile(
                        context,
                        getString(R.string.share_msg_subject_backup) + " - " + backupFile.name,
                        getString(R.string.share_msg_footer_backup),
                        backupFile.absolutePath
                )
                Analytics.logAnalyticsEvent(context, "share_backup")
            }

    /**
     * Opening a backup reuses a previous extraction in the temp directory when BackupArchive finds
     * one, otherwise it extracts, asking first for a password when the archive is encrypted.
     */
    private val clickListener: BackupActionListener =
            BackupActionListener { backupFile ->
                val tmp = File(BackupService.getTmpDirPath(context))
                if (!tmp.exists()) tmp.mkdirs()

                // Runs before the already-extracted lookup, so only what cleanBackupTmp cannot
                // delete, such as non-empty subdirectories, can be reused.
                cleanBackupTmp(tmp)

                val alreadyExtracted: File? =
                        BackupArchive.getAlreadyCreated(File(backupFile.absolutePath), tmp)
                if (alreadyExtracted != null) {
                    startBackupActivity(
                            alreadyExtracted.absolutePath,
                            BackupArchive.isCompressed(backupFile.absolutePath)
                    )
                } else {
                    // Check size and delete if necessary
                    if (Utils.getDirSize(tmp) > maxBackupTmpSize) cleanBackupTmp(tmp)

                    if (BackupArchive.isEncrypted(backupFile.absolutePath)) {
                        // Ask for password
                        showPasswordDialog(backupFile.absolutePath)
                    } else {
                        requestExtractTar(backupFile.absolutePath, null)
                        ProgressDialog.show(
                                this@BackupFragment,
                                getString(R.string.loading_elipsis),
                                EXTRACT_TAR_CODE
                        )
                    }
                }
            }

    /**
     * Public so the show-backup flow can open it; the dialog result returns under
     * BACKUP_DIALOG_DISMISSED_CODE and requestBackup runs from onActivityResult.
     */
    fun showBackupDialog() {
        // Make sure we have dir to place the backup
        val backupDir = File(BackupService.getBackupDirPath(context))
        if (!backupDir.exists()) backupDir.mkdirs()

        val dialog =
                BackupDialog.create(packageList, BackupService.getBackupDirPath(context))
        if (!dialog.isAdded && !dialog.isVisible) {
            dialog.setTargetFragment(this@BackupFragment, BACKUP_DIALOG_DISMISSED_CODE)
            dialog.show(requireActivity().supportFragmentManager)
        }
    }

    companion object {
        /**
         * Public action string other components send through LocalBroadcastManager to open the
         * backup flow; createBackupReceiver listens for it while resumed.
         */
        const val ACTION_SHOW_BACKUP_DIALOG = "bugjaeger.action.show.backup.dialog"

        private const val TAG = "BackupFragment"

        /**
         * Key under which GenericDisclaimerDialog tracks the backup disclaimer; the backup and
         * restore flows share it.
         */
        private const val KEY_BACKUP_DISCLAIMER = "key.backup.disclaimer"

        /**
         * Request codes must stay distinct from each other, since onActivityResult and the
         * progress dialogs tell flows apart only by these values.
         */
        private const val BACKUP_DIALOG_DISMISSED_CODE = 6668
        private const val RESTORE_CODE = 2389
        private const val EXTRACT_TAR_CODE = 5743
        private const val REMOVE_CODE = 6666
        private const val PASSWORD_DIALOG_CODE = 1398
        private const val CODE_IMPORT = 6789
        private const val CODE_IMPORT_CANCEL = 1122
        private const val WRITE_SDCARD_PERMISSION_REQUEST = 6669

        /**
         * Public so other classes can read the same imported-backup set; every write here clears
         * the whole BACKUP_PREFS file first.
         */
        const val BACKUP_PREFS = "backup.prefs"
        const val KEY_IMPORTED = "key.backup.imported"
    }
}
