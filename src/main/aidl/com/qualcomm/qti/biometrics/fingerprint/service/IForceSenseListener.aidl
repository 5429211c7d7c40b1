package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.ForceSenseData;

interface IForceSenseListener {
    void onStatus(int status, int detail);
    void onSensed(in List<ForceSenseData> data);
}
