/*
 * Service request that adds an enrollRecord field to the parent's client, request and type ids.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class GetQfsEnrollRecordRequest extends QtiFingerprintServiceRequest  {

    public GetQfsEnrollRecordRequest(int cid, int req, int type) {
        super(cid, req, type);
    }

    EnrollRecord enrollRecord;
}
