/*
 * Describes a stylus request that extends Request directly and sets the client, code and type
 * fields itself in the constructor. It also holds two callbacks through plain getters and setters:
 * a client-side IStylusListener and a daemon-side IQtiExtendedFingerprintCallback. Both are null
 * until set.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

public class StylusRequest extends Request {
    private static final String TAG = "qfp-service.StylusRequest";

    private IStylusListener clientCallback;
    private IQtiExtendedFingerprintCallback daemonCallback;

    public StylusRequest(int cid, int req, int type) {
        this.clientId = cid;
        this.req = req;
        this.reqType = type;
    }

    public void setClientCallback(IStylusListener cb) {
        clientCallback = cb;
    }

    public IStylusListener getClientCallback() {
        return clientCallback;
    }

    public void setDaemonCallback(IQtiExtendedFingerprintCallback cb) {
        daemonCallback = cb;
    }

    public IQtiExtendedFingerprintCallback getDaemonCallback() {
        return daemonCallback;
    }

}
