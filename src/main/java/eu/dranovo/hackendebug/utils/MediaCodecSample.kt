/*
 * Pairs a byte buffer with the MediaCodec.BufferInfo that describes it.
 */
package eu.dranovo.hackendebug.utils

import android.media.MediaCodec

data class MediaCodecSample(
        val buffer:ByteArray,
        val bufferInfo:MediaCodec.BufferInfo
)
