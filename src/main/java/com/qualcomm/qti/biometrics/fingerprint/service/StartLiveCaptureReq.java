/*
 * Adds an enhancement level, stored as given, to the client, code and type passed to the base
 * constructor.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class StartLiveCaptureReq extends QtiFingerprintServiceRequest {
    public int enhancementLevel;

    public StartLiveCaptureReq(int cid, int req, int type, int enhancementLevel) {
        super(cid, req, type);
        this.enhancementLevel = enhancementLevel;
    }
}
