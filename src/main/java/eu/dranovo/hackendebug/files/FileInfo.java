/*
 * Carries one file entry's metadata, stored as strings plus a directory flag, and flattens it into
 * an Android Parcel so it can be passed between components; the Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package eu.dranovo.hackendebug.files;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {

    public String name, fullPath;

    public String permission;
    public String owner;
    public String group;
    public String size;
    public String modified;
    public String linksTo;
    public boolean isDirectory;

    /**
     * Reads fields back in writeToParcel's order; isDirectory comes third, as a byte where any
     * nonzero value means true.
     */
    protected FileInfo(Parcel in) {
        name = in.readString();
        fullPath = in.readString();
        isDirectory = in.readByte() != 0;
        permission = in.readString();
        owner = in.readString();
        group = in.readString();
        size = in.readString();
        modified = in.readString();
        linksTo = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    public FileInfo(){
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(fullPath);
        // The flag is written as a single byte, 1 for true and 0 for false, and the constructor
        // reads that byte back at the same position.
        parcel.writeByte((byte) (isDirectory ? 1 : 0));

        parcel.writeString(permission);
        parcel.writeString(owner);
        parcel.writeString(group);
        parcel.writeString(size);
        parcel.writeString(modified);
        parcel.writeString(linksTo);

    }
}
