/*
 * Service request that adds a public version field to the ids passed to its parent.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class GetVersionReq extends QtiFingerprintServiceRequest {

    public GetVersionReq(int cid, int req, int type) {
        super(cid, req, type);
    }

    public Version version;
}
