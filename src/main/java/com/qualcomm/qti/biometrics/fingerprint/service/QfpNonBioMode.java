/*
 * Codes for non-biometric modes: 0 none, 1 stylus, 2 force sense.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class QfpNonBioMode {
    public final static int QFP_NONE = 0;
    public final static int QFP_STYLUS = 1;
    public final static int QFP_FORCESENSE = 2;
}
