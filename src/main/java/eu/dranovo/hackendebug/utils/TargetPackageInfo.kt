/*
 * Carries an installed app's package name, display label, enabled flag and system-app flag as a
 * Parcelable, so it can travel in a Bundle or Intent. writeToParcel and the Parcel constructor
 * must keep the same field order: two strings, then two bytes. A null string read back becomes an
 * empty string.
 */
package eu.dranovo.hackendebug.utils

import android.os.Parcel
import android.os.Parcelable

data class TargetPackageInfo(
    val packageName: String,
    val label: String,
    val isEnabled: Boolean,
    val isSystemApp: Boolean
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel wrote them, and any nonzero byte counts
     * as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(label)
        // Each boolean takes one byte, 1 for true and 0 for false, which the constructor reads
        // back with its nonzero test.
        parcel.writeByte(if (isEnabled) 1 else 0)
        parcel.writeByte(if (isSystemApp) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable contract needs this companion to be named CREATOR; newArray returns an array
     * of nulls for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<TargetPackageInfo> {
        override fun createFromParcel(parcel: Parcel): TargetPackageInfo {
            return TargetPackageInfo(parcel)
        }

        override fun newArray(size: Int): Array<TargetPackageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
