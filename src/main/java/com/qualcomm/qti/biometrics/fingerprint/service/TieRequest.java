/*
 * Service request that adds an auth token and a finger id array to the base client, request and
 * type fields.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class TieRequest extends QtiFingerprintServiceRequest {
    public byte[] authToken;
    public int[] fingerIds;

    public TieRequest(int client, int req, int type, byte[] token, int[] ids) {
        super(client, req, type);
        authToken = token;
        fingerIds = ids;
    }
}
