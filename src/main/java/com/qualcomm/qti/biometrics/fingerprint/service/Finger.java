/*
 * Parcelable wrapper for one int finger id, written and read as a single int. EnrollRecord carries
 * a list of these, and readList uses this class's loader and CREATOR to rebuild them.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fingerprint identified only by its id
 */
public class Finger implements Parcelable {

    public final int mFingerId;

    public Finger(int fingerId) {
        mFingerId = fingerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFingerId);
    }

    public static final Creator<Finger> CREATOR = new Creator<Finger>() {

        @Override
        public Finger createFromParcel(Parcel in) {
            return new Finger(in);
        }

        @Override
        public Finger[] newArray(int size) {
            return new Finger[size];
        }
    };

    private Finger(Parcel in) {
        mFingerId = in.readInt();
    }
}
