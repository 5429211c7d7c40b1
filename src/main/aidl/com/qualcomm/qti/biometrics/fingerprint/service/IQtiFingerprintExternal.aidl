package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.EnrollRecord;
import com.qualcomm.qti.biometrics.fingerprint.service.Enrollee;
import com.qualcomm.qti.biometrics.fingerprint.service.FrameworkInfo;

interface IQtiFingerprintExternal {
    FrameworkInfo getFrameworkInfo();
    List<Enrollee> getEnrollments();
    EnrollRecord getEnrollRecord(in Enrollee enrollee);
    void setLivenessEnabled(in byte[] authToken, boolean enabled);
    boolean getLivenessEnabled(in byte[] authToken);
    int pauseEnrollment();
    int resumeEnrollment();
    void setConfigValue(String name, String value);
    String getConfigValue(String name);
    int enableFingerDetect();
    int disableFingerDetect();
    int skipFingerDetect();
}
