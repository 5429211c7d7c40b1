package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.IStylusListener;

interface IStylus {
    int registerListener(IStylusListener callback);
    void init();
    void draw();
    void deinit();
    void forceSBGE();
    void unregisterListener();
}
