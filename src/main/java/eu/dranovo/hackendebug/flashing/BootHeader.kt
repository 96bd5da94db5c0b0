/*
 * Holds the fields read from a boot image header; the three var fields stay 0 unless the header
 * version is 1 or later. As a data class, equals compares magic and id by array reference, not
 * contents.
 */
package eu.dranovo.hackendebug.flashing

data class BootHeader(
        val magic: ByteArray,
        val kernelSize: Int,
        val kernelAddr: Int,
        val ramdiskSize: Int,
        val ramdiskAddr: Int,
        val recoverySize: Int,
        val recoveryAddr: Int,
        val tagsAddr: Int,
        val pageSize: Int,
        val headerVersion: Int,
        val osVersion: Int,
        val productName: String,
        val cmdline: String,
        val id: IntArray,
        val extraCmdline: String,

        var recoveryDtboSize: Int = 0,
        var recoveryDtboOffset: Long = 0,
        var headerSize: Int = 0,
){
        companion object{
                val size: Int
                        get() = 1648
        }
}
