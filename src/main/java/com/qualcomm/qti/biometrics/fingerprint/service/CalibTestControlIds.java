/*
 * Control ids that DebugStub.executeDebugCommand switches on to choose the request type each
 * command is sent with.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class CalibTestControlIds  {
    public static final int QFP_READ_VERSION            = 0x22;
    public static final int QFP_USFD_DL_SCAN            = 0x4F;
    public static final int QFP_USFD_DUMP_BASIS         = 0x50;
    public static final int QFP_USFD_DL_FORCE_BGE       = 0x51;
    public static final int QFP_USFD_BGE_WOF_UPDATE     = 0x55;
}
