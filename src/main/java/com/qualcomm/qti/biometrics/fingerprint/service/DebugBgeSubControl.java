/*
 * Two sub-control values: 0 to disable and 1 to enable.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class DebugBgeSubControl {
    public static final int BGE_WOF_UPDATE_DISABLE  = 0x0;
    public static final int BGE_WOF_UPDATE_ENABLE   = 0x1;
}
