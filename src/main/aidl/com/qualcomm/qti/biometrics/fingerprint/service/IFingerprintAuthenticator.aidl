package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.IFingerprintAuthenticatorListener;

interface IFingerprintAuthenticator {
    int verifyUserExt(in byte[] nonce, String secAppName, int option, IFingerprintAuthenticatorListener listener);
    int cancel(in byte[] nonce, IFingerprintAuthenticatorListener listener);
    void getEnrollmentStatus(long deviceId, IFingerprintAuthenticatorListener listener);
}
