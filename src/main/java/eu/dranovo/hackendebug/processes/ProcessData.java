/*
 * Holds one process row as strings and parcels it so it can be passed between Android components;
 * ProcessAdapter reads name, label, user, pid and ppid from it to fill each list row.
 */
package eu.dranovo.hackendebug.processes;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessData implements Parcelable {

    public String user;
    public String pid;
    public String ppid;
    public String vsz;
    public String rss;
    public String wchan;
    public String addr;
    public String s;
    public String name;
    /**
     * Defaults to empty rather than null because ProcessAdapter calls label.length() to choose
     * between showing "label [name]" and the bare name.
     */
    public String label = "";

    public ProcessData(){
    }

    /**
     * Read order must mirror writeToParcel exactly, since adding or reordering a field on one side
     * only shifts every later read.
     */
    protected ProcessData(Parcel in) {
        user = in.readString();
        pid = in.readString();
        ppid = in.readString();
        vsz = in.readString();
        rss = in.readString();
        wchan = in.readString();
        addr = in.readString();
        s = in.readString();
        name = in.readString();
        label = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ProcessData createFromParcel(Parcel in) {
            return new ProcessData(in);
        }

        @Override
        public ProcessData[] newArray(int size) {
            return new ProcessData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(user);
        parcel.writeString(pid);
        parcel.writeString(ppid);
        parcel.writeString(vsz);
        parcel.writeString(rss);
        parcel.writeString(wchan);
        parcel.writeString(addr);
        parcel.writeString(s);
        parcel.writeString(name);
        parcel.writeString(label);
    }

    @Override
    public String toString() {
        // For example, name "init", pid "1", ppid "0", user "root" and an empty label give "init -
        // 1 - 0 - root label=".
        return name + " - " + pid + " - " + ppid + " - " + user + " label=" + label;

    }
}
