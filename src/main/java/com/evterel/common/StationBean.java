/*
 * Carries one bus-line station between screens, either as a Parcelable or through Java
 * serialization. The parcel constructor and writeToParcel must handle the fields in the same
 * order.
 */
package com.evterel.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A station of a bus line in its running order.
 */
public class StationBean implements Parcelable, Serializable {

    public long id;
    public String name;
    public String describe;
    public String address;
    public int sequence;
    /**
     * 0 none, 1 boarding, 2 alighting, 3 both.
     */
    public int onOff;
    public boolean isTop;
    public boolean isDown;

    public StationBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field in one method but not the other shifts every later value.
     */
    protected StationBean(Parcel in) {
        id = in.readLong();
        name = in.readString();
        describe = in.readString();
        address = in.readString();
        sequence = in.readInt();
        onOff = in.readInt();
        isTop = in.readByte() != 0;
        isDown = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(describe);
        dest.writeString(address);
        dest.writeInt(sequence);
        dest.writeInt(onOff);
        // Each boolean travels as one byte, 1 for true and 0 for false. On reading, any non-zero
        // byte counts as true.
        dest.writeByte((byte) (isTop ? 1 : 0));
        dest.writeByte((byte) (isDown ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StationBean> CREATOR = new Creator<StationBean>() {
        @Override
        public StationBean createFromParcel(Parcel in) {
            return new StationBean(in);
        }

        @Override
        public StationBean[] newArray(int size) {
            return new StationBean[size];
        }
    };
}
