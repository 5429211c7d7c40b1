package com.qualcomm.qti.biometrics.fingerprint.service;

/*
 * This is a request type to get a configuration value
 */

class GetConfigRequest extends QtiFingerprintServiceRequest {

    public GetConfigRequest(int cid, int req, int type, String name) {
        super(cid, req, type);
        this.name = name;
    }

    /**
     * Only name is set by the constructor; value starts null.
     */
    public String name;
    public String value;
}
