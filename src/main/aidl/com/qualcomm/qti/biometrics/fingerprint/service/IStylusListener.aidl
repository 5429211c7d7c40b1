package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.IStylusEvent;

interface IStylusListener {
    void onStatus(int status, int info);
    void onTouch(in List<IStylusEvent> events);
}
