/*
 * Parcelable pair of a version number list and a capabilities string, written to a Parcel as the
 * list followed by the string.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameworkInfo implements Parcelable {

    public final List<Integer>  mVersion;
    public final String         mCapabilities;

    public FrameworkInfo(List<Integer> version, String capabilities) {
        // Wraps the given list in a read-only view rather than copying it, so changes to the
        // caller's list still show through.
        mVersion = Collections.unmodifiableList(version);
        mCapabilities = capabilities;
    }

    private FrameworkInfo(Parcel in) {
        // After unparceling, mVersion is a plain ArrayList rather than a read-only view.
        mVersion = new ArrayList<>();
        in.readList(mVersion, Integer.class.getClassLoader());
        mCapabilities = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeList(mVersion);
        out.writeString(mCapabilities);
    }

    public static final Creator<FrameworkInfo> CREATOR = new Creator<FrameworkInfo>() {
        public FrameworkInfo createFromParcel(Parcel in) {
            return new FrameworkInfo(in);
        }

        public FrameworkInfo[] newArray(int size) {
            return new FrameworkInfo[size];
        }
    };

}
