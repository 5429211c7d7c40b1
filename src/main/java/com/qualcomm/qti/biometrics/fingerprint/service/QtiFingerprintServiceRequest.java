/*
 * Carries one service-side request. The caller ID, request code and request type go into the
 * fields it inherits from Request, and it can also hold the client's callback and a daemon-side
 * extended callback for the handler to use.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

public class QtiFingerprintServiceRequest extends Request {
    private static final String TAG = "qfp-service." + QtiFingerprintServiceRequest.class.getSimpleName();

    /**
     * Stays null unless setClientCallback is called; the stub sets it only on requests whose
     * results go back to the client.
     */
    private IQtiFingerprintCallback clientCallback;
    private IQtiExtendedFingerprintCallback daemonCallback;

    /**
     * Both callbacks start out null.
     */
    public QtiFingerprintServiceRequest(int cid, int req, int type) {
        this.clientId = cid;
        this.req = req;
        this.reqType = type;
    }

    public void setClientCallback(IQtiFingerprintCallback cb) {
        clientCallback = cb;
    }

    public IQtiFingerprintCallback getClientCallback() {
        return clientCallback;
    }

    public void setDaemonCallback(IQtiExtendedFingerprintCallback cb) {
        daemonCallback = cb;
    }

    public IQtiExtendedFingerprintCallback getDaemonCallback() {
        return daemonCallback;
    }
}
