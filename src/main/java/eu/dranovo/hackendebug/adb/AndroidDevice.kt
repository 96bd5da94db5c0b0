/*
 * Describes a device by its identifying strings and state flags, and flattens it to and from a
 * Parcel in one shared field order. Equality and hashing use only the six string fields, while the
 * companion's list helpers match a device by a non-blank serial or device path instead.
 */
package eu.dranovo.hackendebug.adb

import android.os.Parcel
import android.os.Parcelable

data class AndroidDevice(
    var serial: String? = null, var devpath: String? = null, var product: String? = null,
    var model: String? = null, var device: String? = null, var stateStr: String? = null,
    var state: Int = 0, var isNew: Boolean = false, var isFastboot: Boolean = false
): Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from a
     * single byte, where any nonzero byte means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    /**
     * Two devices are equal when all six string fields match; state, isNew and isFastboot take no
     * part.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        val otherDev: AndroidDevice = other as AndroidDevice
        return (serial == otherDev.serial
                && devpath == otherDev.devpath
                && product == otherDev.product
                && model == otherDev.model
                && device == otherDev.device
                && stateStr == otherDev.stateStr)
    }

    /**
     * Mixes the same six fields with the usual 31 multiplier; a null field adds 0 through Kotlin's
     * nullable hashCode, so equal devices hash alike.
     */
    override fun hashCode(): Int {
        var result = serial.hashCode()
        result = 31 * result + devpath.hashCode()
        result = 31 * result + product.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + stateStr.hashCode()
        return result
    }

    override fun toString(): String {
        return ("serial=$serial|devpath=$devpath|product=$product|model=$model|device=$device|state=$stateStr")
    }

    /**
     * This field order is what the Parcel constructor depends on; reordering either side would
     * shift every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serial)
        parcel.writeString(devpath)
        parcel.writeString(product)
        parcel.writeString(model)
        parcel.writeString(device)
        parcel.writeString(stateStr)
        parcel.writeInt(state)
        parcel.writeByte(if (isNew) 1 else 0)
        parcel.writeByte(if (isFastboot) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android's
     * Parcelable mechanism looks up.
     */
    companion object CREATOR : Parcelable.Creator<AndroidDevice> {
        override fun createFromParcel(parcel: Parcel): AndroidDevice {
            return AndroidDevice(parcel)
        }

        override fun newArray(size: Int): Array<AndroidDevice?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns the first index whose non-blank serial or device path equals the device's, else
         * -1; e.g. entries [devpath p1, serial A] searched with serial A give 1.
         */
        fun findDeviceIdx(devList: List<AndroidDevice>?, dev: AndroidDevice?): Int {
            if (devList != null && dev != null) {
                for (i in devList.indices) {
                    val curDev = devList[i]
                    if (!curDev.serial.isNullOrBlank() && curDev.serial == dev.serial) {
                        return i
                    }
                    if (!curDev.devpath.isNullOrBlank() && curDev.devpath == dev.devpath) {
                        return i
                    }
                }
            }
            return -1
        }

        /**
         * Same matching as findDeviceIdx, answered as a boolean; null or blank serials and paths
         * in the list never match.
         */
        fun listContainsDevice(devList: List<AndroidDevice>?, dev: AndroidDevice): Boolean {
            if (devList != null) {
                for (curDev in devList) {
                    if (!curDev.serial.isNullOrBlank() && curDev.serial == dev.serial) {
                        return true
                    }
                    if (!curDev.devpath.isNullOrBlank() && curDev.devpath == dev.devpath) {
                        return true
                    }
                }
            }
            return false
        }
    }

}
