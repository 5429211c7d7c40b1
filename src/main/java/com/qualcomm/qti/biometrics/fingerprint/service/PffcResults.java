/*
 * Carries eight double results between processes as a Parcelable. The default constructor zeroes
 * every field, writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an
 * instance by reading them back in that same order.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PffcResults implements Parcelable {
    public double mRGD;
    public double mTBGFreq;
    public double mIQScore;

    public double mTBGFreqOffset;
    public double mRGDOffset;
    public double psf_a0;
    public double psf_a2;
    public double psf_a4;

    public PffcResults() {
        mRGD = 0.0;
        mTBGFreq = 0.0;
        mIQScore = 0.0;
        mTBGFreqOffset = 0.0;
        mRGDOffset = 0.0;
        psf_a0 = 0.0;
        psf_a2 = 0.0;
        psf_a4 = 0.0;
    }

    /**
     * Reads in the exact order writeToParcel writes: mIQScore, mTBGFreq, mRGD, then the rest as
     * declared. This is not the declaration order, and changing only one side would shift every
     * value into the wrong field.
     */
    protected PffcResults(Parcel in) {
        mIQScore = in.readDouble();
        mTBGFreq = in.readDouble();
        mRGD = in.readDouble();
        mTBGFreqOffset = in.readDouble();
        mRGDOffset = in.readDouble();
        psf_a0 = in.readDouble();
        psf_a2 = in.readDouble();
        psf_a4 = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(mIQScore);
        parcel.writeDouble(mTBGFreq);
        parcel.writeDouble(mRGD);
        parcel.writeDouble(mTBGFreqOffset);
        parcel.writeDouble(mRGDOffset);
        parcel.writeDouble(psf_a0);
        parcel.writeDouble(psf_a2);
        parcel.writeDouble(psf_a4);
    }

    public static final Parcelable.Creator<PffcResults> CREATOR = new Parcelable.Creator<PffcResults>() {
        @Override
        public PffcResults createFromParcel(Parcel in) {
            return new PffcResults(in);
        }

        @Override
        public PffcResults[] newArray(int size) {
            return new PffcResults[size];
        }
    };
}
