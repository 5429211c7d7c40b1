/*
 * Parcelable record of an enrollee, an enrollment time, a read-only finger list and a mutable
 * status int. writeToParcel writes the enrollee, the time as epoch milliseconds, the finger list
 * and the status. The private Parcel constructor reads them back in that same order, which both
 * sides must keep.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Enroll record
 */
public class EnrollRecord implements Parcelable {

    public final Enrollee mEnrollee;

    public final Date mEnrollmentDate;

    public final List<Finger> mFingers;

    public int dbStatus;

    public EnrollRecord(Enrollee enrollee,
                        long enrollmentDate,
                        List<Finger> fingers, int dbstatus) {
        mEnrollee = enrollee;
        // Builds a new Date from the milliseconds, so the record holds its own Date instance.
        mEnrollmentDate = new Date(enrollmentDate);
        // The list is wrapped, not copied: callers cannot modify mFingers, but later changes to
        // the passed-in list stay visible through it.
        mFingers = Collections.unmodifiableList(fingers);
        dbStatus = dbstatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mEnrollee, 0);
        dest.writeLong(mEnrollmentDate.getTime());
        dest.writeList(mFingers);
        dest.writeInt(dbStatus);
    }

    public static final Creator<EnrollRecord> CREATOR = new Creator<EnrollRecord>() {

        @Override
        public EnrollRecord createFromParcel(Parcel in) {
            return new EnrollRecord(in);
        }

        @Override
        public EnrollRecord[] newArray(int size) {
            return new EnrollRecord[size];
        }

    };

    private EnrollRecord(Parcel in) {

        mEnrollee = in.readParcelable(Enrollee.class.getClassLoader());
        mEnrollmentDate = new Date(in.readLong());
        List<Finger> list = new ArrayList<>();
        // readList needs Finger's class loader to rebuild the Finger objects it unparcels.
        in.readList(list, Finger.class.getClassLoader());
        mFingers = Collections.unmodifiableList(list);
        dbStatus  = in.readInt();
    }
}
