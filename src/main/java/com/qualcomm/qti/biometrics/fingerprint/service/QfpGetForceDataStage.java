/*
 * Integer codes 1 to 5 naming force-sense data stages: init, background, pre-foreground,
 * foreground and deinit.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class QfpGetForceDataStage {
    public final static int QFP_FORCE_SENSE_DATA_INIT = 1;
    public final static int QFP_FORCE_SENSE_DATA_PROCESS_BG = 2;
    public final static int QFP_FORCE_SENSE_DATA_PROCESS_PRE_FG = 3;
    public final static int QFP_FORCE_SENSE_DATA_PROCESS_FG = 4;
    public final static int QFP_FORCE_SENSE_DATA_DEINIT = 5;
}
