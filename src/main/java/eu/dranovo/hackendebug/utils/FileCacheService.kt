/*
 * Copies content URIs named in an intent into a local directory and reports the outcome by
 * broadcast. onHandleIntent passes ACTION_COPY_TO_CACHE intents to copyToCache, which may first
 * wipe the destination and then calls copyUri for each source. copyUri picks a file name, keeps it
 * inside the destination, streams the bytes and calls notifyAboutProgress on a timer. A final
 * broadcast carries the result paths together with the request code and extra string echoed from
 * the request. Apart from copying, a receiver registered in onCreate and unregistered in onDestroy
 * moves the service into and out of the foreground on pause and resume broadcasts.
 */
package eu.dranovo.hackendebug.utils

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import eu.dranovo.hackendebug.Constants
import eu.dranovo.hackendebug.R
import java.io.BufferedInputStream
import java.io.File
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.apache.commons.compress.utils.FileNameUtils

/**
 * IntentService runs onHandleIntent for each queued intent in turn on one worker thread, so copy
 * requests never overlap.
 */
class FileCacheService : IntentService("FileCacheService") {

    companion object {
        val TAG = "FileCacheServ"
        val ACTION_COPY_TO_CACHE = "eu.dranovo.hackendebug.ACTION_COPY_TO_CACHE"
        val ACTION_FINISHED_COPYING_TO_CACHE = "eu.dranovo.hackendebug.ACTION_FINISHED_COPYING_TO_CACHE"
        val ACTION_COPY_TO_CACHE_PROGRESS = "eu.dranovo.hackendebug.ACTION_COPY_TO_CACHE_PROGRESS"
        val KEY_SRC_FILES_URI = "key.src.file"
        val KEY_DEST_DIR = "key.dest.dir"
        val KEY_REQUEST_CODE = "key.request.code"
        val KEY_DELETE_DEST_DIR_CONTENT = "key.delete.dest.dir.content"
        val KEY_INFORM_ABOUT_PROGRESS = "key.inform.about.progress"
        val KEY_PROGRESS = "key.progress"
    }

    /**
     * Used only by the pause receiver, which launches its preference read on the IO dispatcher.
     */
    val scope = MainScope()

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent: ${intent?.action}")

        if (intent?.action == ACTION_COPY_TO_CACHE) {
            copyToCache(intent)
        }
    }

    private fun copyToCache(intent: Intent) {
        // Both extras are required; if either is missing, the !! throws before any file is
        // touched.
        val fileSrcUris = intent.getParcelableArrayListExtra<Uri>(KEY_SRC_FILES_URI)!!
        val fileDestDir = intent.getStringExtra(KEY_DEST_DIR)!!
        val deleteDestDirContent = intent.getBooleanExtra(KEY_DELETE_DEST_DIR_CONTENT, false)
        // The wipe removes the destination directory itself, and copyUri recreates it with mkdirs.
        if(deleteDestDirContent) {
            val file = File(fileDestDir)
            try {
                file.deleteRecursively()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val informAboutProgress = intent.getBooleanExtra(KEY_INFORM_ABOUT_PROGRESS, false)
        val requestCode = if(intent.hasExtra(KEY_REQUEST_CODE)) intent.getStringExtra(KEY_REQUEST_CODE) else null
        val result = arrayListOf<String>()

        for(fileSrc in fileSrcUris) {
            try {
                // An exception skips the add, so result can be shorter than the source list, and
                // its positions then no longer match the sources.
                val resultFilePath = copyUri(fileSrc, fileDestDir, informAboutProgress, requestCode) ?: ""
                result.add(resultFilePath)
                val resultFile = File(resultFilePath)
                if (!resultFile.exists()) {
                    }
                } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val resultIntent = Intent(ACTION_FINISHED_COPYING_TO_CACHE)
        // The literal key "key.result" has no companion constant, so receivers must use the same
        // string.
        resultIntent.putExtra("key.result", result)
        if(intent.hasExtra(KEY_REQUEST_CODE))
            resultIntent.putExtra(KEY_REQUEST_CODE, intent.getStringExtra(KEY_REQUEST_CODE))
        if(intent.hasExtra("key.extra")) {
            resultIntent.putExtra("key.extra", intent.getStringExtra("key.extra"))
        }
        this.sendBroadcast(resultIntent)
    }

    /**
     * Returns the absolute path of the written file; any I/O or SecurityException propagates to
     * copyToCache.
     */
    private fun copyUri(src: Uri, dest: String, shouldNotifyAboutProgress: Boolean = false, requestCode: String? = null): String? {
        val destDir = File(dest)
        if(!destDir.exists())
            destDir.mkdirs()

        var fileName = System.currentTimeMillis().toString()
        try {
            // For example, the path "/docs/report.pdf" gives "report.pdf", while a path with no
            // extension gives "name." with a trailing dot.
            fileName = "${FileNameUtils.getBaseName(src.path)}.${FileNameUtils.getExtension(src.path)}"
        } catch (e: Exception) {
            //nothing to do, fileName stays currentTimeMillis if we couldn't get the name
        }

        var fileSize = 0L
        var currentProgress = 0L
        try {
            // A display name from the provider replaces the name taken from the path, and an
            // unknown length leaves fileSize at 0.
            val fromSingleUri = DocumentFile.fromSingleUri(this, src)
            fileSize = fromSingleUri?.length() ?: 0L
            fileName = fromSingleUri?.name ?: fileName
        } catch(e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Keeps only the last path segment, so a provider name like "a/b.txt" becomes "b.txt".
        fileName = File(fileName).name
        if (fileName.isEmpty() || fileName == "." || fileName == "..")
            fileName = System.currentTimeMillis().toString()

        val destFile = File(destDir, fileName)
        // Appending the separator stops a sibling directory such as "cache2" from passing as if it
        // were inside "cache".
        if (!destFile.canonicalPath.startsWith(destDir.canonicalPath + File.separator))
            throw SecurityException("Destination ${destFile.path} is outside of ${destDir.path}")
        Log.d(TAG, "Caching $src into ${destFile.absolutePath}")
        // An existing file with the same name is kept here, and the output stream then truncates
        // and overwrites it.
        destFile.createNewFile()

        // Data is copied in 64 KiB chunks.
        val buf = ByteArray(65536)
        var lastProgress = System.currentTimeMillis()

        destFile.outputStream().buffered().use { outs ->

            val inputStream = contentResolver.openInputStream(src)

            BufferedInputStream(inputStream).use { ins ->
                while (true) {
                    val bytesRead = ins.read(buf, 0, buf.size)
                    if (bytesRead == -1) break
                    outs.write(buf, 0, bytesRead)
                    currentProgress += bytesRead
                    // report progress at most every 2 seconds
                    if(shouldNotifyAboutProgress &&(System.currentTimeMillis() - lastProgress > 2000)) {
                        lastProgress = System.currentTimeMillis()
                        // With fileSize 0, this call broadcasts nothing.
                        notifyAboutProgress(fileSize, currentProgress, requestCode)
                    }
                }
            }
        }

        return destFile.absolutePath
    }

    fun notifyAboutProgress(fileSize: Long, currentProgress: Long, requestCode: String? = null) {
        Log.d(TAG, "notifyAboutProgress: ${fileSize.toFloat()} | ${currentProgress.toFloat()}")
        // For example, 3 MB copied of 12 MB gives a ratio of 0.25, logged as 25% and broadcast as
        // the float 0.25.
        if(currentProgress > 0 && fileSize > 0) {
            val ratio = currentProgress.toFloat() / fileSize.toFloat()
            Log.d(TAG, "copied ${(ratio*100).roundToInt()}% to cache")
            val progressIntent = Intent(ACTION_COPY_TO_CACHE_PROGRESS)
            progressIntent.putExtra(KEY_PROGRESS, ratio)
            if(requestCode != null)
                progressIntent.putExtra(KEY_REQUEST_CODE, requestCode)
            sendBroadcast(progressIntent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter()
        filter.addAction(Constants.ACTION_APP_PAUSED)
        filter.addAction(Constants.ACTION_APP_RESUMED)
        regRec(pauseResumeReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(pauseResumeReceiver)

        // IntentService stops itself once its queue is empty, so finishing the last request here
        // ends the whole process.
        exitProcess(0)
    }

    /**
     * While the app is paused, the service runs in the foreground under notification id NOTIFICATION_ID_SERVER_RUNNING,
     * but only if that preference is set. Resuming removes the notification.
     */
    private val pauseResumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Constants.ACTION_APP_PAUSED -> {
                    Log.d(TAG, "app paused")
                    scope.launch(Dispatchers.IO) {
                        // The preference is read on the IO dispatcher, and startForeground is
                        // called only when the flag is true.
                        if (PreferenceProvider.getDefaultSharedPreferences(this@FileCacheService).getBoolean(getString(R.string.key_start_adb_server_foreground), false)) {
                            startForeground(NOTIFICATION_ID_SERVER_RUNNING, createServerRunningNotification(this@FileCacheService))
                        }
                    }
                }
                Constants.ACTION_APP_RESUMED -> {
                    Log.d(TAG, "app paused")
                    stopForeground(true)
                }
            }
        }
    }
}
