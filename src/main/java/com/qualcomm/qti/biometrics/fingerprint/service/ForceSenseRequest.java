/*
 * Request object for a force-sense operation that pairs a client listener and a daemon callback
 * with optional touch events and calibration settings: duration, weight in grams and location.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import java.util.List;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

public class ForceSenseRequest extends Request {
    private int measureDuration = 0;
    private int weightGram = 0;
    /**
     * Calibration defaults of 0, 0 and 1 stay in effect until setCalibrationConfigs replaces all
     * three at once.
     */
    private int calLocation = 1;
    private List<ForceSenseTouchEvent> touchEvents;
    private IForceSenseListener clientCallback;
    private IQtiExtendedFingerprintCallback daemonCallback;

    public ForceSenseRequest(int cid, int req, int type) {
        super();
        // clientId, req and reqType are inherited from Request and are set here after its
        // no-argument constructor runs.
        this.clientId = cid;
        this.req = req;
        this.reqType = type;
    }

    public void setClientCallback(IForceSenseListener cb) {
        this.clientCallback = cb;
    }

    public IForceSenseListener getClientCallback() {
        return clientCallback;
    }

    public void setDaemonCallback(IQtiExtendedFingerprintCallback cb) {
        this.daemonCallback = cb;
    }

    public IQtiExtendedFingerprintCallback getDaemonCallback() {
        return daemonCallback;
    }


    public void setTouchEvents(List<ForceSenseTouchEvent> events) {
        // Stores the caller's list reference without copying it.
        this.touchEvents = events;
    }

    public List<ForceSenseTouchEvent> getTouchEvents() {
        return touchEvents;
    }

    public void setCalibrationConfigs(int duration, int weight, int location) {
        this.measureDuration = duration;
        this.weightGram = weight;
        this.calLocation = location;
    }

    public int getDuration() {
        return measureDuration;
    }

    public int getCalLocation() {
        return calLocation;
    }

    public int getWeightGram() {
        return weightGram;
    }
}
