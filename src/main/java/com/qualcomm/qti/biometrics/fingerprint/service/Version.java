/*
 * Holds five version strings and carries them across the binder. The setters fill an instance
 * field by field. writeToParcel writes the fields in a fixed order, and the Parcel constructor
 * reads them back in that same order. Any field left unset is written as a null string and read
 * back as null.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Versions of the fingerprint modules, as RequestExecutor.getVersion gathers them.
 */
public class Version implements Parcelable {
    public String mQfpVersion;
    public String mSgkVersion;
    public String mOemFormatVersion;
    public String mQfpCapabilities;
    public String mQfpServiceVersion;

    /**
     * Leaves every field null until the matching setter is called.
     */
    public Version() {
    }

    public void setQfpVersion(String qfpVersion) {
        mQfpVersion = qfpVersion;
    }

    public void setSgkVersion(String sgkVersion) {
        mSgkVersion = sgkVersion;
    }

    public void setOemFormatVersion(String oemFormatVersion) {
        mOemFormatVersion = oemFormatVersion;
    }

    public void setQfpCapabilities(String qfpCapabilities) {
        mQfpCapabilities = qfpCapabilities;
    }

    public void setQfpServiceVersion(String qfpServiceVersion) {
        mQfpServiceVersion = qfpServiceVersion;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Version(Parcel in) {
        // Each readString must stay in the same position as its writeString in writeToParcel,
        // otherwise values land in the wrong fields.
        mQfpVersion = in.readString();
        mSgkVersion = in.readString();
        mOemFormatVersion = in.readString();
        mQfpCapabilities = in.readString();
        mQfpServiceVersion = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the wire format. A new field has to be added at the same position here and
        // in the Parcel constructor.
        parcel.writeString(mQfpVersion);
        parcel.writeString(mSgkVersion);
        parcel.writeString(mOemFormatVersion);
        parcel.writeString(mQfpCapabilities);
        parcel.writeString(mQfpServiceVersion);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Version from a Parcel.
     */
    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
