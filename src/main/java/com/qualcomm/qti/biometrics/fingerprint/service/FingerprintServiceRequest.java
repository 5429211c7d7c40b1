package com.qualcomm.qti.biometrics.fingerprint.service;

/**
 * FingerprintServiceRequest class represents the general request for fingerprint
 * service.
 */
public class FingerprintServiceRequest extends Request {

    private static final String TAG = "qfp-service.FingerprintServiceRequest";

    /**
     * cid, req and type go into the Request fields, as DebugRequest does.
     */
    public FingerprintServiceRequest(int cid, int req, int type) {
        clientId = cid;
        this.req = req;
        reqType = type;
    }

}
