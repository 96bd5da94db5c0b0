/*
 * Recognises sparse and boot images by their leading bytes, parses the little-endian boot header
 * into a BootHeader, and copies the ramdisk out of a boot image. extractRamdisk gets the ramdisk
 * start from getRamdiskOffset, which counts whole kernel pages. It passes that start to
 * extractPart, which skips that many bytes from the stream's current position before copying.
 */
package eu.dranovo.hackendebug.flashing

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

const val SPARSE_HEADER_MAGIC = 0xed26ff3a.toInt()
const val BOOT_MAGIC_SIZE = 8
const val BOOT_NAME_SIZE = 16
const val BOOT_ARGS_SIZE = 512
const val BOOT_EXTRA_ARGS_SIZE = 1024

val BOOT_MAGIC = "ANDROID!".toByteArray()

/**
 * Builds a Header, runs the init block on it as receiver and returns it.
 */
inline fun header(init: Header.() -> Unit) = Header().apply(init)

/**
 * Reads only the first four bytes as a little-endian int; an array shorter than four bytes throws
 * an underflow that is caught as false.
 */
fun ByteArray.leInt32Equals(value: Int): Boolean{
    try {
        val byteBuffer = ByteBuffer.wrap(this)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val value2 = byteBuffer.int
        return value2 == value
    } catch (e: Exception){
        return false
    }
}

fun isSparseImg(bytes: ByteArray): Boolean{
    return bytes.leInt32Equals(SPARSE_HEADER_MAGIC)
}

/**
 * Compares the first eight bytes with "ANDROID!"; a shorter array throws out of bounds, which is
 * caught as false.
 */
fun isBootImg(bytes: ByteArray): Boolean{
    try {
        BOOT_MAGIC.indices.forEach {idx ->
            if(bytes[idx] != BOOT_MAGIC[idx])
                return false
        }
        return true
    } catch (e: Exception){
        return false
    }
}

fun extractRamdisk(header: BootHeader, inputStream: InputStream, outputStream: OutputStream){
    val ramdiskOffset = getRamdiskOffset(header)
    val pageSize = if(header.headerVersion > 2) 4096 else header.pageSize
    println("ramdiskSize=${header.ramdiskSize} vs kernelSize=${header.kernelSize}")

    extractPart(inputStream, outputStream, ramdiskOffset, pageSize, header.ramdiskSize)
}

fun extractPart(inputStream: InputStream, outputStream: OutputStream, offset: Int, pageSize: Int, totalSize: Int){
    require(pageSize > 0) { "Invalid page size: $pageSize" }
    require(totalSize >= 0) { "Invalid part size: $totalSize" }
    require(offset >= 0) { "Invalid part offset: $offset" }

    var skipped = 0L
    // skip may return 0 before end of stream, so a single byte is read to tell progress from end
    // of stream, where the loop stops early.
    while (skipped < offset) {
        val n = inputStream.skip(offset - skipped)
        if (n > 0) skipped += n
        else if (inputStream.read() < 0) break
        else skipped++
    }
    println("actaully skipped=$skipped")

    val buffer = ByteArray(pageSize)
    println("offset=${offset.toString(16)} | pageSize: ${pageSize.toString(16)} | totalSize: ${totalSize.toString(16)}")
    var partWritten = 0
    // Copies at most one page per read; a short read counts only its bytes, and end of stream
    // stops the loop, so fewer than totalSize bytes may be written.
    while (partWritten < totalSize){
        val copySize = if(partWritten + pageSize > totalSize)
            totalSize - partWritten
        else pageSize
        val readSize = inputStream.read(buffer, 0, copySize)
        if (readSize < 0)
            break
        outputStream.write(buffer, 0, readSize)

        partWritten += readSize
    }
}

fun getRamdiskOffset(header: BootHeader): Int{
    // Header versions 3 and later use a fixed 4096-byte page size
    val pageSize = if(header.headerVersion > 2) 4096 else header.pageSize
    require(pageSize > 0) { "Invalid page size: $pageSize" }
    require(header.kernelSize >= 0) { "Invalid kernel size: ${header.kernelSize}" }
    // The header fills page 0 and the kernel the next getN pages: kernelSize 5000 with 4096-byte
    // pages gives (2 + 1) * 4096 = 12288; Long math keeps the product from overflowing before the
    // range check.
    val offset = (getN(header, pageSize).toLong() + 1) * pageSize
    require(offset <= Int.MAX_VALUE) { "Invalid ramdisk offset: $offset" }
    return offset.toInt()
}

/**
 * Rounds up to whole pages: (5000 + 4095) / 4096 = 2.
 */
fun getN(header: BootHeader, pageSize: Int) =
    (header.kernelSize + pageSize - 1)/pageSize

fun getM(header: BootHeader, pageSize: Int) =
    (header.ramdiskSize + pageSize - 1)/pageSize

private fun readAsciiString(buffer: ByteBuffer, size: Int): String{
    val frameworkBytes = ByteArray(size)
    buffer.get(frameworkBytes)
    // Drops every zero byte, not only trailing padding, decodes with the platform default charset
    // and trims whitespace.
    return String(frameworkBytes.filterNot { byte -> byte.toInt() == 0  }.toByteArray()).trim()
}

private fun readIds(buffer: ByteBuffer): IntArray{
    val idsArray = ByteArray(32)
    buffer.get(idsArray)
    val uIntBuffer = ByteBuffer.wrap(idsArray).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()

    val ids = IntArray(8)
    uIntBuffer.get(ids)

    return ids
}

fun getBootImgHeader(bytes: ByteArray): BootHeader {
    val buffer = ByteBuffer.wrap(bytes)
    buffer.order(ByteOrder.LITTLE_ENDIAN)

    val magic = ByteArray(BOOT_MAGIC.size)
    buffer.get(magic)

    // Each read advances the buffer, so these calls must stay in header field order; a too-short
    // array throws BufferUnderflowException, which nothing here catches.
    val kernelSize = buffer.int
    val kernelAddr = buffer.int
    val ramdiskSize = buffer.int
    val ramdiskAddr = buffer.int
    val recoverySize = buffer.int
    val recoveryAddr = buffer.int
    val tagsAddr = buffer.int
    val pageSize = buffer.int
    val headerVersion = buffer.int
    val osVersion = buffer.int
    val productName = readAsciiString(buffer, BOOT_NAME_SIZE)
    val cmdline = readAsciiString(buffer, BOOT_ARGS_SIZE)
    val ids = readIds(buffer)
    val extraCmdline = readAsciiString(buffer, BOOT_EXTRA_ARGS_SIZE)

    val header = BootHeader(
        magic,
        kernelSize,
        kernelAddr,
        ramdiskSize,
        ramdiskAddr,
        recoverySize,
        recoveryAddr,
        tagsAddr,
        pageSize,
        headerVersion,
        osVersion,
        productName,
        cmdline,
        ids,
        extraCmdline
    )

    // Fields present from header version 1 on
    if(header.headerVersion > 0){
        // 1632 bytes have been read so far; these three fields add 16, making 1648, which equals
        // BootHeader.size.
        header.recoveryDtboSize = buffer.int

        header.recoveryDtboOffset = buffer.long

        header.headerSize = buffer.int

    }

    return header
}

fun listFiles(archiveInputStream: InputStream, path: String) {
}
