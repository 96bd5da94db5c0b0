/*
 * Command is a Parcelable value describing one command: an id, a description, a running flag, the
 * target device, and either shell lines or an executable path plus library files. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package eu.dranovo.hackendebug.commands

import android.os.Parcel
import android.os.Parcelable
import eu.dranovo.hackendebug.adb.AndroidDevice

data class Command(
    var id: String? = null,
    var description: String? = null,
    var isExecuting: Boolean = false,
    var shellCommandLines: Array<String>? = null,
    var device: AndroidDevice? = null,
    var executableFilePath: String? = null,
    var soDependencies: Array<String>? = null
) : Parcelable {
    /**
     * isExecuting crosses the parcel as a byte; any non-zero byte reads back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.createStringArray(),
        parcel.readParcelable(AndroidDevice::class.java.classLoader),
        parcel.readString(),
        parcel.createStringArray()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
        parcel.writeByte(if (isExecuting) 1 else 0)
        parcel.writeStringArray(shellCommandLines)
        parcel.writeParcelable(device, flags)
        parcel.writeString(executableFilePath)
        parcel.writeStringArray(soDependencies)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable framework finds it to rebuild Command objects and
     * arrays.
     */
    companion object CREATOR : Parcelable.Creator<Command> {
        override fun createFromParcel(parcel: Parcel): Command {
            return Command(parcel)
        }

        override fun newArray(size: Int): Array<Command?> {
            return arrayOfNulls(size)
        }
    }
}
