/*
 * Integer codes 1 to 6 naming the force-sense calibration stages, from init through background and
 * foreground processing and then generating and committing the result, to deinit.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class QfpGetForceCalibStage {

    public final static int QFP_FORCE_SENSE_CALIB_INIT = 1;
    public final static int QFP_FORCE_SENSE_CALIB_PROCESS_BG = 2;
    public final static int QFP_FORCE_SENSE_CALIB_PROCESS_FG = 3;
    public final static int QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES = 4;
    public final static int QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES = 5;
    public final static int QFP_FORCE_SENSE_CALIB_DEINIT = 6;

}
