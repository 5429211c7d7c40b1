/*
 * Parcelable holder pairing a string key with a byte array. writeToParcel writes the key, then the
 * array length, then the array. The private Parcel constructor reads them back in that same order
 * and checks the length before allocating.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fingerprint debug data, stored under a key
 */
public class DebugData implements Parcelable {

    public final byte[] mData;

    public final String mKey;

    public DebugData(String key, byte[] data) {

        mKey = key;
        mData = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        // The reader uses this count to allocate mData at the right size before readByteArray
        // fills it.
        dest.writeInt(mData.length);
        dest.writeByteArray(mData);
    }

    public static final Creator<DebugData> CREATOR = new Creator<DebugData>() {

        @Override
        public DebugData createFromParcel(Parcel in) {
            return new DebugData(in);
        }

        @Override
        public DebugData[] newArray(int size) {
            return new DebugData[size];
        }

    };

    private DebugData(Parcel in) {
        mKey = in.readString();
        int size = in.readInt();
        // Rejects a negative count, or one larger than the bytes left in the parcel, so a
        // malformed parcel cannot force a huge allocation. For example, size 1000 with 40 bytes
        // available throws BadParcelableException.
        if (size < 0 || size > in.dataAvail()) {
            throw new BadParcelableException("Invalid debug data size: " + size);
        }
        mData = new byte[size];
        in.readByteArray(mData);

    }

}
