/*
 * Records encoded screen video, plus optional audio, into an MP4 file through MediaMuxer. The file
 * goes through MediaStore on Android O and newer, or into a public DCIM folder on older versions.
 * start() only raises the session flag. addTracks() then creates a fresh muxer, adds the tracks
 * and starts it, and addVideoSample()/addAudioSample() feed it encoded buffers. stop() finalizes
 * the file and resets the state. All muxer calls run on one dedicated thread, while a mutex guards
 * the started flag and track setup. A private helper also loads a frame from the newest recording
 * as a thumbnail.
 */
package eu.dranovo.hackendebug.screencap

import android.app.Application
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import eu.dranovo.hackendebug.utils.MediaCodecSample
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the Application so it can reach the content resolver when creating files and reading
 * thumbnails.
 */
class Recorder(val app: Application) : AndroidViewModel(app) {


    companion object {
        const val TAG = "Recorder"

        private const val VIDEO_DIR = "DCIM/bugjaeger"
        private const val SCREEN_RECORD_FILE_NAME = "bugjaeger_screen_record"
    }

    /**
     * On O and newer the muxer writes through pfd's descriptor, so pfd stays open until stop() or
     * until the next file is created.
     */
    private var muxer: MediaMuxer? = null
    private var pfd: ParcelFileDescriptor? = null

    /**
     * True once start() is called; the muxer can still be null, so this does not mean a file is
     * being written.
     */
    private var started = false
    /**
     * Indices come from addTrack; -1 means the track has not been added.
     */
    private var videoTrackIdx = -1
    private var audioTrackIdx = -1

    /**
     * One thread runs every muxer operation in order, so writes never overlap with setup or stop.
     */
    private val singleThreadContext = newSingleThreadContext("muxer_ctx")
    private val mutex = Mutex()

    /**
     * Needs start() first. It replaces any current muxer, so each call begins a new file, and a
     * failure at any step is reported through onError.
     */
    suspend fun addTracks(
        videoFormat: MediaFormat,
        audioFormat: MediaFormat?,
        onError: (Exception) -> Unit = {}
    ) = withContext(singleThreadContext) {
        mutex.withLock {
            if (!started) {
                Log.w(TAG, "addVideoTrack(): Recorder not started")
                return@withContext
            }
            try {
                // Stops the previous file before opening a new one; exceptions are only printed so
                // setup can go on.
                muxer?.stop()
                muxer?.release()
                if (muxer != null)
                    Log.d(TAG, "Previous muxer stopped and released")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            muxer = null
            muxer = createMuxer(onError)
            if (muxer == null) {
                onError(IOException("Cannot write video file! Check storage permissions"))
                // Without a file the session ends, so isRecording() reports false.
                started = false
                return@withContext
            } else {
                Log.d(TAG, "addTracks(): Muxer created before video track added")
            }

            // addTrack must come before start(); any exception leaves the index at -1 and drops
            // the new muxer.
            videoTrackIdx = try {
                muxer?.addTrack(videoFormat) ?: -1
            } catch (e: Exception) {
                Log.e(TAG, "Cannot add video track: $e")
                e.printStackTrace()
                onError(e)
                releaseUnstartedMuxer()
                -1
            }

            // On failure the new muxer is released and cleared, so the sample writers skip it.
            if (videoTrackIdx == -1)
                return@withContext
            Log.d(TAG, "addTracks(): videoTrack=$videoTrackIdx for $videoFormat")

            // Audio is optional. With a null format the file gets only the video track and
            // audioTrackIdx keeps its earlier value.
            if (audioFormat != null) {
                audioTrackIdx = try {
                    muxer?.addTrack(audioFormat) ?: -1
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot add audio track: $e")
                    e.printStackTrace()
                    onError(e)
                    releaseUnstartedMuxer()
                    return@withContext
                }
                Log.d(TAG, "addTracks(): audioTrack=$audioTrackIdx for $audioFormat")
            }

            try {
                // start() runs only after every track is added, which MediaMuxer requires before
                // samples can be written.
                muxer!!.start()
                Log.d(TAG, "muxer started with videoTrack=$videoTrackIdx")
            } catch (e: Exception) {
                e.printStackTrace()
                onError(e)
                releaseUnstartedMuxer()
            }
        }
    }

    suspend fun addVideoSample(
        sample: MediaCodecSample,
        onError: (Exception) -> Unit = {}
    ) = withContext(singleThreadContext) {
        // Samples that arrive before addTracks or after stop() are dropped, and the call returns
        // null.
        if (muxer == null) {
            return@withContext null
        }
        try {
            muxer?.writeSampleData(
                videoTrackIdx,
                ByteBuffer.wrap(sample.buffer),
                sample.bufferInfo
            )
            Log.d(TAG,
                "addVideoSample: $videoTrackIdx (${sample.buffer.size} -> ${sample.bufferInfo.size}" )
        } catch (e: Exception) {
            Log.e(TAG, "Cannot add video sample (track=$videoTrackIdx): $e")
            // A failed write clears the session flag under the lock, but the muxer stays in place
            // until stop() or the next addTracks.
            mutex.withLock {
                started = false
            }
            e.printStackTrace()
            onError(e)
        }
    }

    suspend fun addAudioSample(
        sample: MediaCodecSample,
        onError: (Exception) -> Unit = {}
    ) = withContext(singleThreadContext) {
        // Audio write errors go only to onError and leave started unchanged, unlike video write
        // errors.
        muxer?.let {
            try {
                it.writeSampleData(
                    audioTrackIdx,
                    ByteBuffer.wrap(sample.buffer),
                    sample.bufferInfo
                )
                Log.d(TAG, "addAudioSample: $audioTrackIdx (${sample.buffer.size} -> ${sample.bufferInfo.size}")
            } catch (e: Exception) {
                Log.e(TAG, "addAudioSample($audioTrackIdx): $e")
                e.printStackTrace()
                onError(e)
            }
        }
    }

    /**
     * Takes the lock so it reads the flag consistently with start(), stop() and addTracks.
     */
    suspend fun isRecording(): Boolean {
        mutex.withLock {
            return started
        }
    }

    /**
     * Does not touch any file; the muxer is created later in addTracks. A second call while
     * started does nothing.
     */
    suspend fun start() {
        mutex.withLock {
            if (started) {
                Log.w(TAG, "Recorder already started")
                return
            }
            started = true
            Log.d(TAG, "Recorder started")
        }
    }

    suspend fun stop() {
        withContext(singleThreadContext) {
            mutex.withLock {
                // stop() and release() sit in separate try blocks, so release and the descriptor
                // close still run when stop() throws, for example on a muxer that never started.
                try {
                    muxer?.stop()
                    Log.d(TAG, "muxer stopped and released")
                } catch (e: Exception) {
                    Log.e(TAG, "stop(): $e")
                    e.printStackTrace()
                }
                try {
                    muxer?.release()
                    pfd?.close()
                    Log.d(TAG, "muxer released")
                } catch (e: Exception) {
                    Log.e(TAG, "release(): $e")
                    e.printStackTrace()
                }
                // Clearing the fields lets a later start() and addTracks begin cleanly, and makes
                // the sample writers skip input.
                muxer = null
                videoTrackIdx = -1
                audioTrackIdx = -1
                started = false
            }
            Log.d(TAG, "Recorder stopped")
        }
    }


    /**
     * A muxer that failed before it started is released and cleared, so the sample writers skip it.
     */
    private fun releaseUnstartedMuxer() {
        started = false
        muxer?.release()
        muxer = null
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the dedicated thread; suspend calls that switch to it cannot run after this.
        singleThreadContext.close()
    }

    private fun createMuxer(onError: (Exception) -> Unit = {}): MediaMuxer? {
        var muxer: MediaMuxer? = null

        // Epoch seconds, so a tag of 1234 gives "bugjaeger_screen_record_1234.mp4".
        val fileTag = System.currentTimeMillis() / 1000

        val fileName = "${Recorder.SCREEN_RECORD_FILE_NAME}_$fileTag.mp4"
        Log.d(TAG, "recording file to $fileName")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Q on; on O and P the entry falls back to
                // MediaStore's default location.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Recorder.VIDEO_DIR)
            }

            val resolver: ContentResolver = app.contentResolver

            val videoUri: Uri
            try {
                videoUri = resolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values
                ) ?: return null
            } catch (e: Exception) {
                onError(e)
                return null
            }

            Log.d(TAG, "Got uri for dest video file")
            try {
                // Closes the descriptor from an earlier file before it is replaced.
                pfd?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // "rwt" opens the entry for read-write and truncates it.
                pfd = resolver.openFileDescriptor(videoUri, "rwt")
                muxer = MediaMuxer(pfd!!.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)


            } catch (e: Exception) {
                onError(e)
                e.printStackTrace()
            }
        } else {
            try {
                // Removes the "DCIM/" prefix, since the helper already roots the path at the
                // public DCIM folder, leaving "bugjaeger".
                val dir = getPublicVideoStorageDir(Recorder.VIDEO_DIR.removePrefix("${Environment.DIRECTORY_DCIM}/"))
                val outFile = File(dir, fileName)
                muxer = MediaMuxer(
                    outFile.absolutePath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                )
            } catch (e: Exception) {
                onError(e)
                e.printStackTrace()
            }
        }
        return muxer
    }

    private fun getPublicVideoStorageDir(albumName: String): File {
        val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                albumName
        )
        // A failed mkdirs throws; createMuxer catches it and reports it through onError.
        if (!file.exists()) {
            val res = file.mkdirs()
            if (!res) {
                throw RuntimeException("Cannot create directory for storing videos")
            }
        }
        return file
    }

    /**
     * Runs on the IO dispatcher and returns null when no matching video exists, when the query
     * fails to return a cursor, or when frame extraction throws.
     */
    private suspend fun loadLastRecordedVidThumb(): Bitmap? = withContext(Dispatchers.IO) {
        val videoCursor: Cursor?
        val uri: Uri = if (android.os.Build.VERSION.SDK_INT >= 29) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        // Matches any video whose display name contains the recording prefix, newest first by
        // date_added.
        videoCursor = app.contentResolver.query(uri, null, "_display_name like ?", arrayOf("%${Recorder.SCREEN_RECORD_FILE_NAME}%"), "date_added DESC")

        val bitmap: Bitmap?
        videoCursor?.use {
            if (it.count < 1)
                return@withContext null
            // Moves from before the first row to the newest match.
            it.moveToNext()
            val videoId = it.getLong(it.getColumnIndex(MediaStore.Video.Media._ID))
            val videoUri = ContentUris.withAppendedId(uri, videoId)

            bitmap = try {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(app, videoUri)
                    // Takes the sync frame nearest 1000 microseconds, which is 1 ms into the
                    // video.
                    retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    retriever.release()
                }
            } catch (e: Exception) {
                null
            }
            return@withContext bitmap
        }
        return@withContext null
    }
}
