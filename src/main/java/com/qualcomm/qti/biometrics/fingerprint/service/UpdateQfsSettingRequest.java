/*
 * Service request that adds a gatekeeper auth token, a setting id and a byte array value to the
 * base client, request and type fields handled by the service.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class UpdateQfsSettingRequest extends QtiFingerprintServiceRequest {
    public byte[] authToken;
    public int settingId;
    public byte[] value;

    public UpdateQfsSettingRequest(int client, int request, int type, byte[] gatekeeperToken,
            int setting, byte[] value) {
        super(client, request, type);
        authToken = gatekeeperToken;
        this.settingId = setting;
        this.value = value;
    }
}
