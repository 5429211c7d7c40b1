/*
 * Service request that adds an auth token, a finger id array and a tie id to the base client,
 * request and type fields.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class UntieRequest extends QtiFingerprintServiceRequest {
    public byte[] authToken;
    public int[] fingerIds;
    public int tieId;

    public UntieRequest(int client, int req, int type, byte[] token, int[] ids, int tie) {
        super(client, req, type);
        authToken = token;
        fingerIds = ids;
        tieId = tie;
    }
}
