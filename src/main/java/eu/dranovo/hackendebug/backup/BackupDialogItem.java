package eu.dranovo.hackendebug.backup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A package name with its selection state, parcelable so it can travel in an Intent or Bundle.
 */
public class BackupDialogItem implements Parcelable {
    public String packageName;
    public boolean selected;

    /**
     * Reads in the order writeToParcel writes: the name first, then selected as one byte where any
     * nonzero value means true.
     */
    protected BackupDialogItem(Parcel in) {
        packageName = in.readString();
        selected = in.readByte() != 0;
    }

    public BackupDialogItem(String packageName, boolean selected) {
        this.packageName = packageName;
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<BackupDialogItem> CREATOR = new Creator<BackupDialogItem>() {
        @Override
        public BackupDialogItem createFromParcel(Parcel in) {
            return new BackupDialogItem(in);
        }

        @Override
        public BackupDialogItem[] newArray(int size) {
            return new BackupDialogItem[size];
        }
    };
}
