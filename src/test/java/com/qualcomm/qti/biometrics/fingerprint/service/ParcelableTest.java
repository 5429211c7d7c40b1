/*
 * Round-trips each Parcelable the binder carries. roundTrip writes a value, rewinds the Parcel and
 * reads it back through the type's CREATOR, and the asserts compare the result field by field. The
 * second test hand-writes a DebugData parcel with a declared length of -1 or 1000 ahead of a
 * four-byte array and expects BadParcelableException.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/** Every Parcelable that crosses the binder reads back what it wrote. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableTest {

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void valuesSurviveTheParcel() {
        Version version = new Version();
        version.setQfpVersion("q");
        version.setSgkVersion("s");
        version.setOemFormatVersion("o");
        version.setQfpCapabilities("c");
        version.setQfpServiceVersion("2.0");
        Version v = roundTrip(version, Version.CREATOR);
        assertEquals(Arrays.asList("q", "s", "o", "c", "2.0"), Arrays.asList(v.mQfpVersion,
                v.mSgkVersion, v.mOemFormatVersion, v.mQfpCapabilities, v.mQfpServiceVersion));

        IStylusEvent touch = roundTrip(new IStylusEvent(2, 30, 40), IStylusEvent.CREATOR);
        assertArrayEquals(new int[] {2, 30, 40}, new int[] {touch.mAction, touch.mX, touch.mY});

        FrameworkInfo info = roundTrip(new FrameworkInfo(Arrays.asList(1, 2), "caps"), FrameworkInfo.CREATOR);
        assertEquals(Arrays.asList(1, 2), info.mVersion);
        assertEquals("caps", info.mCapabilities);

        Enrollee enrollee = roundTrip(new Enrollee("7", true), Enrollee.CREATOR);
        assertEquals("7", enrollee.mEnrolleeId);
        assertEquals(true, enrollee.mIsAdmin);

        EnrollRecord record = roundTrip(new EnrollRecord(new Enrollee("7", false), 1234L,
                Arrays.asList(new Finger(3), new Finger(4)), 5), EnrollRecord.CREATOR);
        assertEquals("7", record.mEnrollee.mEnrolleeId);
        // The long 1234 comes back as a Date of 1234 milliseconds.
        assertEquals(new Date(1234L), record.mEnrollmentDate);
        assertEquals(4, record.mFingers.get(1).mFingerId);
        assertEquals(5, record.dbStatus);

        DebugData data = roundTrip(new DebugData("k", new byte[] {1, 2}), DebugData.CREATOR);
        assertEquals("k", data.mKey);
        assertArrayEquals(new byte[] {1, 2}, data.mData);

        ScanParams params = new ScanParams(3);
        params.mFreqStep = 0.5f;
        params.mRGDEnd = 2.5f;
        params.mPoll = 7;
        ScanParams p = roundTrip(params, ScanParams.CREATOR);
        assertArrayEquals(new float[] {0.5f, 2.5f}, new float[] {p.mFreqStep, p.mRGDEnd}, 0);
        // The constructor argument 3 becomes mScanMethod. mImageCount and mScanType come back as 1
        // without being set in the test.
        assertArrayEquals(new int[] {3, 1, 1, 7}, new int[] {p.mScanMethod, p.mImageCount, p.mScanType, p.mPoll});

        PffcResults results = new PffcResults();
        results.mRGD = 1;
        results.mIQScore = 2;
        results.psf_a4 = 3;
        PffcResults r = roundTrip(results, PffcResults.CREATOR);
        // A delta of 0 requires the doubles to match exactly.
        assertArrayEquals(new double[] {1, 2, 3}, new double[] {r.mRGD, r.mIQScore, r.psf_a4}, 0);

        ForceSenseData sample = new ForceSenseData(1, 2, 1, 3, 4);
        sample.appendForce(5);
        sample.appendTemp(6.5);
        ForceSenseData s = roundTrip(sample, ForceSenseData.CREATOR);
        // The constructor arguments read back in this order: imageId, absForce, forceType, x and
        // y.
        assertArrayEquals(new int[] {1, 2, 1, 3, 4}, new int[] {s.getImageId(), s.getAbsForce(),
                s.getForceType(), s.getX(), s.getY()});
        assertEquals(Arrays.asList(5), s.getForces());
        assertEquals(Arrays.asList(6.5), s.getTemperatures());

        ForceSenseTouchEvent event = roundTrip(new ForceSenseTouchEvent(1, 2, 3, 4, 5L), ForceSenseTouchEvent.CREATOR);
        assertEquals(5L, event.getEventTime());
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {event.getPointerId(), event.getState(),
                event.getX(), event.getY()});
    }

    @Test
    public void debugDataRefusesABadLength() {
        // A negative length, and one larger than the four bytes written, must both be refused.
        for (int length : new int[] {-1, 1000}) {
            Parcel parcel = Parcel.obtain();
            parcel.writeString("k");
            parcel.writeInt(length);
            // writeByteArray writes its own length before the four bytes, separately from the int
            // written above.
            parcel.writeByteArray(new byte[4]);
            parcel.setDataPosition(0);
            try {
                DebugData.CREATOR.createFromParcel(parcel);
                fail("length " + length);
            } catch (BadParcelableException expected) {
            }
        }
    }
}
