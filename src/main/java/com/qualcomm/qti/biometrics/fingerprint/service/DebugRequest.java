/*
 * Request that carries a client IDebugCallback and a daemon callback, alongside the client id,
 * request code and type set by the constructor. DebugStub builds these and passes them to
 * FingerprintService's request handler. ExecuteDebugCmdRequest extends this class with a control
 * id and an input value.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * DebugRequest class represents the general request for fingerprint debug
 * service.
 *
 */
public class DebugRequest extends Request {

    private static final String TAG = "qfp-service.DebugRequest";

    IDebugCallback clientCallback;

    IQtiExtendedFingerprintCallback daemonCallback;

    public DebugRequest(int cid, int req, int type) {
        clientId = cid;
        this.req = req;
        reqType = type;
    }

    public void setClientCallback(IDebugCallback cb) {
        clientCallback = cb;
    }

    public IDebugCallback getClientCallback() {
        return clientCallback;
    }

    public void setDaemonCallback(IQtiExtendedFingerprintCallback cb) {
        daemonCallback = cb;
    }

    public IQtiExtendedFingerprintCallback getDaemonCallback() {
        return daemonCallback;
    }
}
