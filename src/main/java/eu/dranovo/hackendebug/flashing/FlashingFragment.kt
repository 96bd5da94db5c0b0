/*
 * Lets the user send reboot and fastboot commands to the device supplied by the host activity, and
 * sideload a picked file onto it. A button tap goes through performCommand, which starts
 * FlashingService with the command words and shows a progress dialog. fastbootReceiver then hides
 * that dialog and lists the returned output in a searchable dialog. Sideloading runs through a
 * disclaimer, a device-state check, a permission request and a file picker; a file that cannot be
 * read by path is first copied into the cache by FileCacheService. The copy's progress and finish
 * broadcasts then drive a transfer dialog and start the sideload. All three receivers are
 * registered in onResume and removed in onPause, so broadcasts sent while the fragment is paused
 * are not handled here.
 */
package eu.dranovo.hackendebug.flashing

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.launch
import androidx.core.app.JobIntentService
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.databinding.FlashingFragmentBinding
import eu.dranovo.hackendebug.utils.DynamicSearchDialog
import eu.dranovo.hackendebug.utils.FileCacheService
import eu.dranovo.hackendebug.utils.GenericDisclaimerDialog
import eu.dranovo.hackendebug.utils.TextProgressDialog
import eu.dranovo.hackendebug.utils.TransferProgressDialog
import eu.dranovo.hackendebug.utils.Utils
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.needsRestrictedReadStoragePermission
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.registerFileSearchResult
import eu.dranovo.hackendebug.utils.registerPermissionLauncher
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlashingFragment : Fragment() {

    companion object {
        internal const val TAG = "FlashingFragment"
        /**
         * Passed to GenericDisclaimerDialog.create as the dialog's key, together with the sideload
         * disclaimer title and message.
         */
        private const val KEY_SIDELOAD_DISCLAIMER = "key.sideload.disclaimer"
        private const val KEY_SIDELOAD_DIALOG_ACTION = "key.sideload.dialog.action"
        private const val CODE_FLASHING = 9933
        /**
         * Put into every copy request as FileCacheService.KEY_REQUEST_CODE; onCopyToCacheReceiver
         * drops any broadcast whose request code differs, so copies started by other callers of
         * the same service are ignored.
         */
        private const val CODE_COPY_TO_CACHE = "copy.sideload.to.cache"
        private const val CODE_COPY_TO_CACHE_CANCEL = "copy.to.cache.cancel"
        /**
         * Job id handed to JobIntentService.enqueueWork for SideloadService; JobIntentService
         * expects one id per service class across calls.
         */
        private const val SIDELOAD_JOB_ID = 9934
    }



    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws a
     * NullPointerException if used outside that span.
     */
    private var _binding: FlashingFragmentBinding? = null
    private val binding: FlashingFragmentBinding get() = _binding!!

    /**
     * Set in onAttach only when the host context implements AdbDeviceHolder and left null
     * otherwise, which is why every reader uses safe calls.
     */
    @Volatile
    private var adbDeviceHolder: AdbDeviceHolder? = null

    /**
     * Registered as a property initializer, so the launcher exists before the fragment starts, as
     * the result API requires. A null uri (picker cancelled) does nothing. If Utils.getPath
     * resolves to a file that can be read, that path is sideloaded directly; otherwise the content
     * behind the uri is copied into the cache first.
     */
    private val onFileSelectedLauncher = registerFileSearchResult(
        this, type = "*/*", { uri ->
        uri?.let {
            val path = Utils.getPath(requireContext(), uri)
            if (path != null && File(path).canRead())
                tryRequestSideload(path)
            else
                tryRequestStoreFileInCache(uri)
        }
    })

    /**
     * The callback runs only from the dialog's agree handler, so declining leaves the sideload
     * flow stopped.
     */
    private fun doAfterAgreedToDisclaimer(doAfterAgreement: () -> Unit) {
        val title = getString(R.string.disclaimer_title)
        val message = getString(R.string.sideload_disclaimer)
        GenericDisclaimerDialog.create(title, message, KEY_SIDELOAD_DISCLAIMER).show(this) {
            doAfterAgreement()
        }
    }

    /**
     * Both grant and denial end in the file picker; denial only adds a toast explaining the need.
     * The rationale branch shows a dialog whose OK button requests the permission again.
     */
    private val readFilePermissionLauncher = registerPermissionLauncher(
        this,
        onGranted = { tryOpenFilePicker() },
        onNeedsRationale = { showPermissionRationale() },
        onDenied = {
            Utils.showLongToast(requireContext(), getString(R.string.why_fastboot_needs_storage_permission))
            tryOpenFilePicker() // Continue to file picker
        }
    )

    /**
     * Relays FileCacheService broadcasts for this fragment's copy request: progress updates go to
     * the transfer dialog, and the finish event starts the sideload.
     */
    private val onCopyToCacheReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.getStringExtra(FileCacheService.KEY_REQUEST_CODE) != CODE_COPY_TO_CACHE)
                return

            when (intent.action) {
                FileCacheService.ACTION_COPY_TO_CACHE_PROGRESS -> handleCopyToCacheProgress(intent)
                FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE -> {
                    Log.d(TAG, "sideload: finished copying to cache")
                    handleCopyToCacheFinished(intent)
                }
            }
        }
    }


    /**
     * Only logs the two sideload actions; it changes no state of this fragment.
     */
    private val sideloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                SideloadService.ACTION_SIDELOAD_PROGRESS -> {
                    Log.d(TAG, "Received sideload progress result")
                }
                SideloadService.ACTION_SIDELOAD_FINISHED -> {
                    Log.d(TAG, "progress hide after sideloadReceiver")
                }
            }
        }
    }

    /**
     * Target directory for cached copies. The copy request also sets KEY_DELETE_DEST_DIR_CONTENT,
     * so a new copy is made into an emptied directory.
     */
    private val sideloadCacheDir
        get() = File(requireContext().cacheDir, "sideload_tmp").absolutePath
    /**
     * Cleared and refilled for each command result; a new ArrayList copy is passed to the dialog,
     * so a later clear does not touch lines already shown.
     */
    val resultLines = ArrayList<String>()
    /**
     * Hides the progress dialog for any intent it receives, and builds a result dialog only for
     * ACTION_COMMAND_RESULT. The result text is split at newlines, so "a\nb" gives two lines,
     * while an empty or missing result gives none and the dialog shows only the "# command"
     * header.
     */
    private val fastbootReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TextProgressDialog.hide(this@FlashingFragment)
            Log.d(TAG, "hiding progress dialog for ${intent?.action}")
            if(intent?.action == FlashingService.ACTION_COMMAND_RESULT) {

                // Runs in lifecycleScope, so the dialog is not shown once the fragment's lifecycle
                // is destroyed.
                lifecycleScope.launch {
                    val command = intent?.getStringExtra("key.command")
                    run {
                        val result = intent?.getStringExtra("key.result") ?: ""

                        resultLines.clear()

                        Log.d(TAG, "fastboot result: $result")

                        if (result.isNotEmpty())
                            resultLines.addAll(result.split("\n"))
                    }
                    DynamicSearchDialog.show(requireActivity().supportFragmentManager, "# $command", ArrayList(resultLines))
                }
            }
        }
    }

    /**
     * Uses only the first path of the result list. The transfer dialog is closed by broadcast
     * whether or not a path came back. Any exception is logged and not rethrown.
     */
    private fun handleCopyToCacheFinished(intent: Intent?) {
        Log.d(TAG, "handleCopyToCacheFinished: $intent")
        try {
            val path = intent?.getStringArrayListExtra("key.result")?.firstOrNull()
            Log.d(TAG, "handleCopyToCacheFinished(): $path")
            // trigger progress dialog finished using broadcast
            context?.sendBroadcast(Intent("trasfer.progress.dialog.ACTION_FINISHED").setPackage(requireContext().packageName))

            if (path != null && File(path).canRead())
                tryRequestSideload(path)
            else {
                // A null path is turned into an empty File only so that the log line can be built.
                Log.e(TAG, "Could not retrive file path after copy to cache: $path | can read ${File(path ?: "").canRead()}")
                Utils.showLongToast(requireContext(), getString(R.string.failed_to_get_file_path))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    /**
     * The progress extra defaults to 0 and is scaled by 100 and rounded, so 0.456 is shown as
     * "(46%)". The text travels to the transfer dialog by broadcast.
     */
    private fun handleCopyToCacheProgress(intent: Intent) {
        Log.d(TAG, "handleCopyToCacheProgress():" + intent)
        try {
            // trigger progress dialog changed progress using broadcast
            context?.let {
                val progressIntent = Intent("trasfer.progress.dialog.ACTION_PROGRESS_CHANGED").apply {
                    putExtra("key.result", getString(R.string.copy_to_cache) + " (${(intent.getFloatExtra(FileCacheService.KEY_PROGRESS, 0f) * 100).roundToInt()}%)" )
                    setPackage(requireContext().packageName)
                }
                it.sendBroadcast(progressIntent)
            }
            Log.d(TAG, "copy to cache progress=" + "${(intent.getFloatExtra(FileCacheService.KEY_PROGRESS, 0f) * 100).roundToInt()}%" )
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements AdbDeviceHolder provides a device; any other host leaves
        // commands without one.
        if(context is AdbDeviceHolder) {
            Log.d(TAG, "onAttach() context is AdbDeviceHodler")
            adbDeviceHolder = context
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent container.
        _binding = FlashingFragmentBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initView(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Each reboot button sends the fastboot form when the current device reports isFastboot, and
     * the plain reboot form otherwise. The getvar and device-info buttons always send fastboot
     * commands.
     */
    private fun initView(v: View) {
        binding.butRebootBootloader.setOnClickListener {
            // Plain let rather than ?.let, so the block also runs for a null device and then takes
            // the non-fastboot branch.
            adbDeviceHolder?.device.let {
                if (it != null && it.isFastboot)
                    performCommand("fastboot", "reboot", "bootloader")
                else
                    performCommand("reboot", "bootloader")
            }
        }
        binding.butRebootFastboot.setOnClickListener {
            adbDeviceHolder?.device.let {
                if (it != null && it.isFastboot)
                    performCommand("fastboot", "reboot", "fastboot")
                else
                    performCommand("reboot", "fastboot")
            }
        }
        binding.butPrintVars.setOnClickListener {
            performCommand("fastboot", "getvar", "all")
        }
        binding.butShowInfo.setOnClickListener {
            performCommand("fastboot", "oem", "device-info")
        }
        binding.butReboot.setOnClickListener {
            adbDeviceHolder?.device.let {
                if (it != null && it.isFastboot)
                    performCommand("fastboot", "reboot")
                else
                    performCommand("reboot")
            }
        }
        binding.butRebootRecovery.setOnClickListener {
            adbDeviceHolder?.device.let {
                if (it != null && it.isFastboot) {
                    performCommand("fastboot", "reboot", "recovery")
                    // The warning snackbar appears only on the fastboot path.
                    Snackbar.make(requireView(), getString(R.string.warning_reboot_recovery_from_fastboot), Snackbar.LENGTH_SHORT).show()
                }
                else {
                    performCommand("reboot", "recovery")
                }
            }

        }
        binding.butRebootEdl.setOnClickListener {
            adbDeviceHolder?.device.let {
                if (it != null && it.isFastboot)
                    performCommand("fastboot", "reboot-edl")
                else
                    performCommand("reboot", "edl")
            }

        }
        // Order: disclaimer first, then the device-state check, then the permission check and the
        // file picker.
        binding.butSideload.setOnClickListener {
            doAfterAgreedToDisclaimer {
                val currentDeviceState = adbDeviceHolder?.device?.stateStr
                Log.d(TAG, "Checking device state mode: $currentDeviceState")

                // A null state (no holder or no device) also differs from "sideload", so the
                // warning dialog is shown in that case too.
                if (currentDeviceState != "sideload") {
                    showAlertDeviceNotInSideloadMode {
                        selectFileIfHasFilePermission()
                    }
                } else selectFileIfHasFilePermission()
            }
        }
    }

    /**
     * Clears any earlier result dialog and shows a progress dialog whose cancel stops
     * FlashingService. It stops a still-running instance, then starts the service with the command
     * words as an array. Exceptions are only printed.
     */
    private fun performCommand(vararg commands: String) {
        try {
            DynamicSearchDialog.clear(requireActivity().supportFragmentManager)
            // Cancelling the progress dialog stops the running command service. The application
            // context still stops it when the dialog is cancelled after this fragment was recreated.
            val appContext = requireContext().applicationContext
            TextProgressDialog.show(this, getString(R.string.flashing_processing) ) {
                Utils.killServiceIfRunning(appContext, FlashingService::class.java)
            }

            Log.d(TAG, "fastboot command: " + commands.joinToString(" "))

            // Stops the previous command, if any, before the new start, so only the newest request
            // is being processed.
            Utils.killServiceIfRunning(context, FlashingService::class.java)

            // Actually start service
            Intent(context, FlashingService::class.java).apply {
                action = FlashingService.ACTION_PROCESS_COMMAND_SYNC
                putExtra("key.android.device", adbDeviceHolder?.device)
                putExtra("key.command", commands)
            }.also { context?.startService(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Names the device by its model, or by devpath when the model is null or blank. The dialog has
     * only a proceed button; closing it any other way leaves the flow stopped.
     */
    private fun showAlertDeviceNotInSideloadMode(doAfterTappingProceed: () -> Unit) {
        AlertDialog.Builder(requireContext()).apply {
            val currentDevice = adbDeviceHolder?.device
            val modelOrDevicePath = currentDevice?.model?.let { if (it.isBlank()) null else it } ?: currentDevice?.devpath
            setMessage("You selected ${modelOrDevicePath} (${currentDevice?.stateStr})." + "\n" + getString(R.string.device_not_in_recovery_msg))

            setPositiveButton(R.string.but_proceed) { dialog, which ->
                doAfterTappingProceed()
            }
            create()
        }.show()
    }

    /**
     * OK launches the same permission launcher, whose grant and denial callbacks both go on to the
     * picker.
     */
    private fun showPermissionRationale() {
        AlertDialog.Builder(requireContext())
                .setTitle("Why additional permissions?")
                .setMessage(R.string.why_fastboot_needs_storage_permission)
                .setPositiveButton(android.R.string.ok) { _, _ -> // User tapped OK, launch system permission dialog
                    readFilePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                }
                .create().show()
    }

    /**
     * The permission is requested only when needsRestrictedReadStoragePermission says so;
     * otherwise the picker opens at once.
     */
    private fun selectFileIfHasFilePermission() {
        if (needsRestrictedReadStoragePermission(requireContext()))
            readFilePermissionLauncher.launch(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        else tryOpenFilePicker()
    }

    /**
     * A missing picker app and any other launch failure both end in a toast instead of a crash.
     */
    private fun tryOpenFilePicker() {
        try {
            onFileSelectedLauncher.launch()
        } catch (e: ActivityNotFoundException) {
            Utils.showLongToast(requireContext(), "Error: No app found to select files.")
        } catch (e: Exception) {
            Utils.showLongToast(requireContext(), "Error launching file picker: ${e.message}")
        }
    }

    /**
     * Failures are printed and swallowed; the user gets no message.
     */
    private fun tryRequestSideload(path: String) {
        try {
            requestSideload(path)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    /**
     * Enqueues the sideload work with the device and file path as extras, then shows a new
     * SideloadDialog in the parent fragment manager.
     */
    private fun requestSideload(path: String) {
        Log.d(TAG, "requesting sideload: " + path)

        // Start service
        JobIntentService.enqueueWork(
                requireContext(),
                SideloadService::class.java,
                SIDELOAD_JOB_ID,
                Intent(requireContext(), FlashingService::class.java).apply {
                    action = SideloadService.ACTION_SIDELOAD
                    putExtra("key.android.device", adbDeviceHolder?.device)
                    putExtra("key.file.path", path)
                })

        // Show progress dialog
        SideloadDialog().apply {
            if(!isAdded && !isVisible)
                show(this@FlashingFragment.parentFragmentManager)
        }
    }

    private fun tryRequestStoreFileInCache(uri: Uri) {
        try {
            requestStoreFileInCache(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
        }
    }

    /**
     * The copy result reaches this fragment only through onCopyToCacheReceiver, which then hands
     * the cached path to tryRequestSideload.
     */
    private fun requestStoreFileInCache(uri: Uri) {
        Intent(requireContext(), FileCacheService::class.java).apply {
            action = FileCacheService.ACTION_COPY_TO_CACHE
            putExtra(FileCacheService.KEY_REQUEST_CODE, CODE_COPY_TO_CACHE)
            putExtra(FileCacheService.KEY_DEST_DIR, sideloadCacheDir)
            putParcelableArrayListExtra(FileCacheService.KEY_SRC_FILES_URI, arrayListOf(uri))
            putExtra(FileCacheService.KEY_DELETE_DEST_DIR_CONTENT, true)
            putExtra(FileCacheService.KEY_INFORM_ABOUT_PROGRESS, true)
        }.also { requireContext().startService(it) }

        showTransferProgressDialog()
        Log.d(TAG, "requesting to store file in cache: " + uri)
    }

    private fun showTransferProgressDialog() {
        // The application context still stops the copy when the dialog is cancelled after this
        // fragment was recreated.
        val appContext = requireContext().applicationContext
        // The cancel callback stops FileCacheService, so the copy ends when the user cancels.
        TransferProgressDialog.create("Preparing file...").apply {
            if (!isAdded && !isVisible)
                show(this@FlashingFragment.parentFragmentManager) {
                    Log.d(TAG, "copy to cache cancelled by user")
                    Utils.killServiceIfRunning(appContext, FileCacheService::class.java)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // All three receivers are unregistered here; onResume registers them again.
        context?.unregisterReceiver(fastbootReceiver)
        context?.unregisterReceiver(onCopyToCacheReceiver)
        context?.unregisterReceiver(sideloadReceiver)
    }

    override fun onResume() {
        super.onResume()

        // Only ACTION_COMMAND_RESULT is matched, yet fastboot's handler hides the progress dialog
        // for any intent it gets.
        IntentFilter(FlashingService.ACTION_COMMAND_RESULT).let {
            requireContext().regRec(fastbootReceiver, it)
        }

        // Both copy actions share one receiver, which tells them apart by action and request code.
        IntentFilter().apply {
            addAction(FileCacheService.ACTION_COPY_TO_CACHE_PROGRESS)
            addAction(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE)
        }.also {
            requireContext().regRec(onCopyToCacheReceiver, it)
        }

        // Registered here and removed in onPause, which keeps the receiver registrations paired.
        IntentFilter().apply {
            addAction(SideloadService.ACTION_SIDELOAD_FINISHED)
            addAction(SideloadService.ACTION_SIDELOAD_PROGRESS)
        }.also {
            requireContext().regRec(sideloadReceiver, it)
        }
    }
}
