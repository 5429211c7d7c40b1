package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.DebugData;

interface IQtiFingerprintCallback {
    void onError(int error);
    void onStatus(int status, in byte[] extension);
    void onCapture(int width, int height, in byte[] image);
    void onCaptureDebugData(in DebugData[] data);
    void onMatch(int fingerId, String groupId, long keyId, in byte[] result, in byte[] token);
}
