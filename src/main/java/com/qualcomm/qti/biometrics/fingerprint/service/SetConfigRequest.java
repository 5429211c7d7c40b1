/*
 * Carries a configuration name and value besides the client, code and type given to the base
 * constructor.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class SetConfigRequest extends QtiFingerprintServiceRequest {
    public String name;
    public String value;

    public SetConfigRequest(int cid, int req, int type, String name, String value) {
        super(cid, req, type);
        this.name = name;
        this.value = value;
    }
}
