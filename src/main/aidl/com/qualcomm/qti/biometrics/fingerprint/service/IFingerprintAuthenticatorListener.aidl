package com.qualcomm.qti.biometrics.fingerprint.service;

interface IFingerprintAuthenticatorListener {
    void onUserVerificationResult(in byte[] nonce, int result, String authenticatorName, long userId, int userEntityId, in byte[] opaqueData);
    void onCancel(in byte[] nonce);
    void onEnrollmentStatus(long deviceId, boolean hasEnrollment);
}
