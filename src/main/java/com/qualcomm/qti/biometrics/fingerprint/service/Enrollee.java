/*
 * Parcelable pair of an enrollee id string and an admin flag. The flag is written as an int, 1 for
 * true and 0 for false, and read back as true for any nonzero value. The reader must take the
 * fields in the order they were written.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enrolled information
 *
 */
public class Enrollee implements Parcelable {

    public final String mEnrolleeId;

    public final boolean mIsAdmin;

    public Enrollee(String enrolleeId, boolean isadmin) {

        mEnrolleeId = enrolleeId;
        mIsAdmin = isadmin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEnrolleeId);
        dest.writeInt(mIsAdmin ? 1 : 0);

    }

    public static final Creator<Enrollee> CREATOR = new Creator<Enrollee>() {

        @Override
        public Enrollee createFromParcel(Parcel in) {
            return new Enrollee(in);
        }

        @Override
        public Enrollee[] newArray(int size) {
            return new Enrollee[size];
        }

    };

    private Enrollee(Parcel in) {
        mEnrolleeId = in.readString();
        mIsAdmin = in.readInt() != 0;
    }

}
