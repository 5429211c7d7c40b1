package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.Enrollee;
import com.qualcomm.qti.biometrics.fingerprint.service.IQtiFingerprintCallback;
import com.qualcomm.qti.biometrics.fingerprint.service.PffcResults;
import com.qualcomm.qti.biometrics.fingerprint.service.ScanParams;

interface IQtiFingerprintInternal {
    void matchAny(int timeout, IQtiFingerprintCallback cb);
    void enableFingerEvent(int keycode);
    void disableFingerEvent();
    void startCapture(int mode, IQtiFingerprintCallback cb);
    void stopCapture();
    byte[] getDebugData(String key);
    int getDebugDataInt(String key);
    String getDebugDataString(String key);
    boolean isIvvEnabled();
    int enableIvv();
    int disableIvv();
    void startFPStatsListening(IQtiFingerprintCallback cb);
    void stopFPStatsListening();
    int toggleDumpStream(int onOff);
    int scanImage(in ScanParams sp);
    String[] getVersionInfo();
    int setProtectionFilmStatus(int status);
    int captureAirImage();
    int pffCalibrationOrder();
    int scanPffcBgImages();
    int scanPffcFgImages();
    PffcResults processPffcFgImages(int bestRun);
    int hrmCapture(int version);
    int preTie();
    int preUntie();
    int postTie();
    int postUntie();
    int tie(in Enrollee primary, in byte[] authToken, in int[] tiedFingers);
    int untie(in Enrollee primary, in byte[] authToken, int tieId, in int[] fingers);
    int enumerateTiedFingers(in Enrollee primary);
    int preUpdateQfsSetting();
    int postUpdateQfsSetting();
    int updateQfsSetting(in byte[] authToken, int settingId, in byte[] value);
    int retrieveQfsSetting(int settingId, in byte[] nonce);
}
