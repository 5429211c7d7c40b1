/*
 * Carries a setting id and challenge bytes, stored as given, besides the client, code and type
 * taken by the base constructor.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class RetrieveQfsSettingRequest extends QtiFingerprintServiceRequest {
    public int settingId;
    public byte[] challenge;

    public RetrieveQfsSettingRequest(int cid, int req, int type, int settingId, byte[] challenge) {
        super(cid, req, type);
        this.settingId = settingId;
        this.challenge = challenge;
    }
}
