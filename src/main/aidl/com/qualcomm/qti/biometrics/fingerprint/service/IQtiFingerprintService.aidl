package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.EnrollRecord;
import com.qualcomm.qti.biometrics.fingerprint.service.IQtiFingerprintCallback;
import com.qualcomm.qti.biometrics.fingerprint.service.Version;

interface IQtiFingerprintService {
    int startLiveCapture(int enhancementLevel);
    int stopLiveCapture();
    int registerCallback(IQtiFingerprintCallback cb);
    int unregisterCallback();
    Version getVersion();
    int captureAirImage();
    int hrmCapture();
    int stopHrmCapture();
    int preTie();
    int preUntie();
    int postTie();
    int postUntie();
    int tie(in byte[] authToken, in int[] fingerIds);
    int untie(in byte[] authToken, int tiedFingerId, in int[] fingerIds);
    int enumerateTiedFingers();
    int preUpdateQfsSetting();
    int postUpdateQfsSetting();
    int updateQfsSetting(in byte[] authToken, int settingId, in byte[] value);
    int retrieveQfsSetting(int settingId, in byte[] challengeId);
    EnrollRecord getQfsEnrollRecord();
    int pauseEnrollment();
    int resumeEnrollment();
    int setConfigValue(String name, String value);
    String getConfigValue(String name);
    int enableWofFingerDetect();
    int disableWofFingerDetect();
    int skipFingerDetect();
}
