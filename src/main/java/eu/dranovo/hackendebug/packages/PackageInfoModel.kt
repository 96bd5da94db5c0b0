/*
 * Backs a package list screen by exposing device connection state and package listings from a
 * TargetConnectionsManager, which is created and set up at construction and released in onCleared.
 * Icons are resolved in three tiers: an in-memory LRU cache touched only on the main dispatcher,
 * PNG files under the app cache directory, and finally the connections manager. An icon fetched
 * from the connections manager is written back to both caches. A lighter package listing runs "pm
 * list packages" through a lazily built adb client.
 */
package eu.dranovo.hackendebug.packages

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import eu.dranovo.hackendebug.BugjaegerApp
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.TargetPackageInfo

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PackageInfoModel(application: Application)
    : AndroidViewModel(application) {

    /**
     * Built on first use only, so the client token is not requested unless getPackagesMinimal
     * runs.
     */
    val adbClient: AdbClient2 by lazy {
        AdbClient2(AdbServerService.getClientToken(application))
    }

    val deviceConnected: LiveData<AndroidDevice>
        get() = targetConnectionsManager.deviceConnected

    companion object {
        val TAG = "PackageInfoModel"
    }

    var targetConnectionsManager: TargetConnectionsManager

    init {
        targetConnectionsManager = TargetConnectionsManager(application)
        targetConnectionsManager.setup()
    }

    private val iconCache: LruCache<String, Bitmap> by lazy {
        // Use 1/15th of the available memory for this memory cache.

        var maxMemory = 0
        try {
            maxMemory = Runtime.getRuntime().maxMemory().toInt()
        } catch (e: Exception) {
        }

        // With maxMemory at 256 MiB, a fifteenth is about 17.9 MB, which is over the cap, so 5 MiB
        // is used. If the memory lookup threw, maxMemory stays 0, the 1 <= check fails, and the
        // size is also 5 MiB.
        val cacheSize = (maxMemory/15)
        // cap the cache size at 5MB
        val resolvedCacheSize = if ((1 <= cacheSize) && (cacheSize < 5*1024*1024)) cacheSize else 5*1024*1024
        Log.d(TAG, "lruCache size=$resolvedCacheSize")
        // lru cache - when full, will drop least used
        object : LruCache<String, Bitmap>(resolvedCacheSize) {
            // Entries are weighed by their pixel byte count, so eviction is driven by total bitmap
            // bytes against the byte budget above rather than by the number of entries.
            override fun sizeOf(packageName: String, bitmap: Bitmap): Int {
                return bitmap.byteCount
            }
        }
    }

    /**
     * Creates the package_icons directory on demand, so both the read path and the write path can
     * rely on it existing.
     */
    private fun getCreateIconPath(pn: String): File {
        val rootDir = getApplication<BugjaegerApp>().cacheDir
        val imagesDir = File(rootDir,"package_icons")
        if (!imagesDir.exists()) {
            imagesDir.mkdirs()
        }
        return File(imagesDir, "$pn.png")
    }

    /**
     * Returns null when no file exists, when decoding yields nothing, or when an exception is
     * thrown, so the caller falls through to the next tier.
     */
    private fun loadIconFromCacheDir(pn: String): Bitmap? {
        try {
            val cacheFile = getCreateIconPath(pn)
            if (cacheFile.exists()) {
                return BitmapFactory.decodeFile(cacheFile.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun storeIconInCacheDir(bitmap: Bitmap, pn: String) {
        try {
            val f = getCreateIconPath(pn)
            FileOutputStream(f).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every iconCache access is switched to Main so the cache is only touched from one thread. A
     * null from the manager caches nothing, so a later call tries the manager again.
     */
    suspend fun getIcon(device: AndroidDevice, packageName: String): Bitmap? {
        // check if icon is in memory cache
        val cached = withContext(Dispatchers.Main) { iconCache.get(packageName) }
        cached?.let { return it}

        // check if icon is on cache dir
        val savedIcon = loadIconFromCacheDir(packageName)
        savedIcon?.let {
            // store it in in-memory cache
            withContext(Dispatchers.Main) {
                iconCache.put(packageName, it)
            }
            return savedIcon

        }

        // not found in any, use adb to load it
        val icon = targetConnectionsManager.getIcon(device, packageName)
        icon ?: return null

        // put in in-memory cache
        withContext(Dispatchers.Main) {
            iconCache.put(packageName, icon)
        }

        // async, store in cache dir
        viewModelScope.launch(Dispatchers.IO) {
            storeIconInCacheDir(icon, packageName)
        }
        return icon
    }

    suspend fun getPackages(
            device: AndroidDevice,
            forceConnectionRestart: Boolean = false
    ): List<TargetPackageInfo> {

        return targetConnectionsManager.getPackageInfo(device)
    }

    suspend fun getPackagesMinimal(device: AndroidDevice): List<TargetPackageInfo> {
        val output = try {
            // get list of installed packages
            val conn = adbClient.exec(device, "shell", "pm list packages")
            var out = ""
            // Appends each chunk the connection delivers into one string. Any failure in exec or
            // read turns into an empty list.
            conn.read(5000) {
                out += it
            }
            out
        }catch (e: Exception){
            e.printStackTrace()
            return emptyList()
        }

        return try {
            val lines = output.trim().split("\n").map {
                // A line such as "package:com.example.app" yields the name "com.example.app". The
                // other fields are filled with fixed values, since this listing has no further
                // data.
                val name = it.trim().removePrefix("package:").trim()

                TargetPackageInfo(name, "", true, false)
            }

            return lines
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    override fun onCleared() {
        Log.d(TAG, "model cleared")
        super.onCleared()
        // Releases the manager that was set up in init once the model goes away.
        targetConnectionsManager.release()
    }

}
