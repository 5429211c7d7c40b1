/*
 * Defines the name of the USES_FINGERPRINT permission as a string constant.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

public final class Manifest {

    public static final class permission {

        public static final String USES_FINGERPRINT = "com.qualcomm.qti.biometrics.fingerprint.USES_FINGERPRINT";
    }
}
