/*
 * Carries fourteen scan settings between processes as a Parcelable: two ints, nine floats in three
 * start, step and end triples, then three more ints. The int constructor sets defaults for a given
 * scan method. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanParams implements Parcelable {

    public int mScanMethod;
    public int mTBGEnable;
    public float mFreqStart;
    public float mFreqStep;
    public float mFreqEnd;
    public float mDbiasStart;
    public float mDbiasStep;
    public float mDbiasEnd;
    public float mRGDStart;
    public float mRGDStep;
    public float mRGDEnd;

    public int mImageCount;
    public int mScanType;
    public int mPoll;

    /**
     * Only the scan method comes from the caller. mImageCount, mScanType and mPoll default to 1,
     * mTBGEnable to 0, and every start, step and end value to 0.
     */
    public ScanParams(int scanMethod) {
        mTBGEnable = 0;
        mScanType = 1;
        mPoll = 1;
        mImageCount = 1;
        mScanMethod = scanMethod;
        mFreqStart = 0;
        mFreqStep = 0;
        mFreqEnd = 0;
        mDbiasStart = 0;
        mDbiasStep = 0;
        mDbiasEnd = 0;
        mRGDStart = 0;
        mRGDStep = 0;
        mRGDEnd = 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them: two ints, nine floats, three ints. A
     * new field must be added at the same position on both sides.
     */
    public ScanParams(Parcel in) {
        mScanMethod = in.readInt();
        mTBGEnable = in.readInt();
        mFreqStart = in.readFloat();
        mFreqStep = in.readFloat();
        mFreqEnd = in.readFloat();
        mDbiasStart = in.readFloat();
        mDbiasStep = in.readFloat();
        mDbiasEnd = in.readFloat();
        mRGDStart = in.readFloat();
        mRGDStep = in.readFloat();
        mRGDEnd = in.readFloat();
        mImageCount = in.readInt();
        mScanType = in.readInt();
        mPoll = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScanMethod);
        dest.writeInt(mTBGEnable);
        dest.writeFloat(mFreqStart);
        dest.writeFloat(mFreqStep);
        dest.writeFloat(mFreqEnd);
        dest.writeFloat(mDbiasStart);
        dest.writeFloat(mDbiasStep);
        dest.writeFloat(mDbiasEnd);
        dest.writeFloat(mRGDStart);
        dest.writeFloat(mRGDStep);
        dest.writeFloat(mRGDEnd);
        dest.writeInt(mImageCount);
        dest.writeInt(mScanType);
        dest.writeInt(mPoll);
    }

    public static final Parcelable.Creator<ScanParams> CREATOR = new Parcelable.Creator<ScanParams>() {
        @Override
        public ScanParams createFromParcel(Parcel in) {
            return new ScanParams(in);
        }

        @Override
        public ScanParams[] newArray(int size) {
            return new ScanParams[size];
        }
    };
}
