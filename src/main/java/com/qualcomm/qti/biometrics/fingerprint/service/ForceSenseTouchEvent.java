/*
 * Immutable record of one touch point (pointer id, state, x, y and an event timestamp) that can
 * travel through an Android Parcel. The constructors and accessors only copy fields, and the
 * Parcel constructor must read in the order writeToParcel writes.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ForceSenseTouchEvent implements Parcelable {

    /**
     * State codes; the class stores state as a plain int and does not check it against these
     * values.
     */
    public static final int FINGER_UP = 0;

    public static final int FINGER_DOWN = 1;

    public static final int FINGER_MOVE = 2;

    private final int pointerId;  /* unique identifier for different fingers */

    private final int state;

    private final int x;

    private final int y;

    private final long timestamp;

    public int getPointerId() {
        return pointerId;
    }

    public int getState() { return state; }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public long getEventTime() {
        return timestamp;
    }

    public ForceSenseTouchEvent(int pointerId, int state, int x, int y, long ts) {
        this.pointerId = pointerId;
        this.state = state;
        this.x = x;
        this.y = y;
        this.timestamp = ts;
    }

    /**
     * Field order is four ints (pointerId, state, x, y) followed by one long timestamp, matching
     * writeToParcel; a mismatch would misread every later value.
     */
    protected ForceSenseTouchEvent(Parcel in) {
        pointerId = in.readInt();
        state = in.readInt();
        x = in.readInt();
        y = in.readInt();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointerId);
        dest.writeInt(state);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeLong(timestamp);
    }

    @Override
    public String toString() {
        // Produces one line of all five fields, for example "Pointer Id 0 state 1 x 10 y 20 time
        // 500".
        return "Pointer Id " + pointerId + " state " + state + " x " + x + " y " + y + " time " + timestamp;
    }

    public static final Creator<ForceSenseTouchEvent> CREATOR = new Creator<ForceSenseTouchEvent>() {
        @Override
        public ForceSenseTouchEvent createFromParcel(Parcel in) {
            return new ForceSenseTouchEvent(in);
        }

        @Override
        public ForceSenseTouchEvent[] newArray(int size) {
            return new ForceSenseTouchEvent[size];
        }
    };
}
