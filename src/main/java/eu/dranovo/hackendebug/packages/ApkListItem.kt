/*
 * Holds one package row: its package name, label, readable size, APK path and a selection flag
 * that can change. It is Parcelable so the service can put a list of items into a broadcast
 * intent.
 */
package eu.dranovo.hackendebug.packages

import android.os.Parcel
import android.os.Parcelable

data class ApkListItem(
    val packageName: String,
    val name: String,
    val apkSize: String, // human readable
    val apkPath: String,

    var isSelected: Boolean,
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. isSelected is carried as
     * one byte, and any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(name)
        parcel.writeString(apkSize)
        parcel.writeString(apkPath)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApkListItem> {
        override fun createFromParcel(parcel: Parcel): ApkListItem {
            return ApkListItem(parcel)
        }

        override fun newArray(size: Int): Array<ApkListItem?> {
            return arrayOfNulls(size)
        }
    }
}
