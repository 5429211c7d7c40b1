/*
 * A single stylus point that crosses the binder as three ints, written by writeToParcel and read
 * by the private Parcel constructor in the same order: action, x, y.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stylus point: action 0 up, 1 down, 2 move, at (x, y).
 */
public class IStylusEvent implements Parcelable {

    public final int mAction;
    public final int mX;
    public final int mY;

    public IStylusEvent(int action, int x, int y) {
        mAction = action;
        mX = x;
        mY = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format and must match the reads in the Parcel constructor.
        dest.writeInt(mAction);
        dest.writeInt(mX);
        dest.writeInt(mY);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild events on the receiving
     * side.
     */
    public static final Creator<IStylusEvent> CREATOR = new Creator<IStylusEvent>() {

        @Override
        public IStylusEvent createFromParcel(Parcel in) {
            return new IStylusEvent(in);
        }

        @Override
        public IStylusEvent[] newArray(int size) {
            return new IStylusEvent[size];
        }
    };

    /**
     * Reads the three ints written by writeToParcel.
     */
    private IStylusEvent(Parcel in) {
        mAction = in.readInt();
        mX = in.readInt();
        mY = in.readInt();
    }
}
