/*
 * Holds one force-sensing sample (an image id, absolute force, force type, an x/y point and
 * growable lists of force and temperature readings) and carries it across Android Binder as a
 * Parcelable. Instances are built either with copies of given lists or with empty lists that are
 * filled through appendForce and appendTemp. The Parcel constructor and writeToParcel must keep
 * the same field order.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ForceSenseData implements Parcelable {

    public static final int FORCE_TYPE_BG = 0;
    public static final int FORCE_TYPE_FG = 1;

    private final int imageId;
    private final int absForce;
    private final int forceType;
    private final int x;
    private final int y;
    private final ArrayList<Integer> forces ;
    private final ArrayList<Double> temperatures;

    public int getImageId() {
        return imageId;
    }

    public int getAbsForce() {
        return absForce;
    }

    public int getForceType() {
        return forceType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by this object and by a
     * later writeToParcel.
     */
    public ArrayList<Integer> getForces() {
        return forces;
    }

    public ArrayList<Double> getTemperatures() {
        return temperatures;
    }

    public ForceSenseData(int imageId, int absForce, int forceType, int x, int y, List<Integer> forces, List<Double> temperatures) {
        this.imageId = imageId;
        this.absForce = absForce;
        this.forceType = forceType;
        this.x = x;
        this.y = y;
        // Copies the caller's lists so later changes to them do not reach this object; passing
        // null throws NullPointerException from the ArrayList copy constructor.
        this.forces = new ArrayList<>(forces);
        this.temperatures = new ArrayList<>(temperatures);
    }

    public ForceSenseData(int imageId, int absForce, int forceType, int x, int y) {
        this.imageId = imageId;
        this.absForce = absForce;
        this.forceType = forceType;
        this.x = x;
        this.y = y;
        this.forces = new ArrayList<>();
        this.temperatures = new ArrayList<>();
    }

    public void appendForce(Integer force) {
        this.forces.add(force);
    }

    public void appendTemp(Double temp) {
        this.temperatures.add(temp);
    }

    protected ForceSenseData(Parcel in) {
        imageId = in.readInt();
        absForce = in.readInt();
        forceType = in.readInt();
        x = in.readInt();
        y = in.readInt();
        // Reads in exactly the order writeToParcel writes: five ints, then the forces list, then
        // the temperatures list; reordering either side shifts every later value.
        this.forces = in.readArrayList(Integer.class.getClassLoader());
        this.temperatures = in.readArrayList(Double.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageId);
        dest.writeInt(absForce);
        dest.writeInt(forceType);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeList(forces);
        dest.writeList(temperatures);
    }

    public static final Creator<ForceSenseData> CREATOR = new Creator<ForceSenseData>() {
        @Override
        public ForceSenseData createFromParcel(Parcel in) {
            return new ForceSenseData(in);
        }

        @Override
        public ForceSenseData[] newArray(int size) {
            return new ForceSenseData[size];
        }
    };
}
