/*
 * Runs a timed, scripted sequence of broadcasts on the IntentService worker thread. It sends six
 * copy-progress updates one second apart, then writes a small file into the cache directory and
 * broadcasts its path as the copy result. Eleven sideload-progress messages and a finished message
 * follow. Receivers match the copy broadcasts by the request code "copy.sideload.to.cache".
 */
package eu.dranovo.hackendebug.flashing

import android.app.IntentService
import android.content.Intent
import eu.dranovo.hackendebug.utils.FileCacheService
import java.io.File

class FlashingTestService: IntentService("") {
    override fun onHandleIntent(intent: Intent?) {

        // Progress values run from 0.0 to 0.5 in steps of 0.1.
        for (progress in 0..5) {
            sendBroadcast(Intent(FileCacheService.ACTION_COPY_TO_CACHE_PROGRESS)
                    .putExtra(FileCacheService.KEY_PROGRESS, (progress / 10.0f))
                    .putExtra(FileCacheService.KEY_REQUEST_CODE, "copy.sideload.to.cache")
            )
            Thread.sleep(1000)
        }


        //provide result
        val result = File(cacheDir, "testSideloadFile")
        result.createNewFile()
        result.writeText("tst")

        sendBroadcast(Intent(FileCacheService.ACTION_FINISHED_COPYING_TO_CACHE)
            .putExtra(FileCacheService.KEY_REQUEST_CODE, "copy.sideload.to.cache")
            .putExtra("key.result", result.absolutePath)
        )

        for (progress in 0..10) {
            sendBroadcast(Intent(SideloadService.ACTION_SIDELOAD_PROGRESS)
                .putExtra("key.result", "sideload progress ${progress}")
            )
            Thread.sleep(1000)
        }

        sendBroadcast(Intent(SideloadService.ACTION_SIDELOAD_FINISHED)
            .putExtra("key.result", "sideload progress finished")
        )


    }

    override fun onDestroy() {
        super.onDestroy()
        System.exit(0)
    }
}
