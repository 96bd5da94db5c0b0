package eu.dranovo.hackendebug.screencap

import android.media.MediaCodec

/**
 * Class representing one h264 sample
 */
data class H264Sample(
    val buffer: ByteArray,
    val bufferInfo: MediaCodec.BufferInfo
)
