/*
 * Negative integer status codes, each a distinct value between -96 and -26 and listed out of
 * numeric order, naming response kinds such as force sense, stylus, calibration test, tie/untie
 * and QFS setting updates or retrieval.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class QfpInfoStatus {

    public final static int QFP_UPDATE_QFS_SETTING_RSP = -91;
    public final static int QFP_FORCESENSE_RSP = -86;
    public final static int QFP_STYLUS_RSP = -87;
    public final static int QFP_PRE_TIE_UNTIE_RSP = -93;
    public final static int QFP_POST_TIE_UNTIE_RSP = -94;
    public final static int QFP_TIE_RECORDS = -96;
    public final static int QFP_TIE_UNTIE_RSP = -95;
    public final static int QFP_HRM_DS_SCAN_OK = -26;
    public final static int QFP_CALIBTEST_RSP = -88;
    public final static int QFP_PRE_UPDATE_QFS_SETTING_RSP = -89;
    public final static int QFP_POST_UPDATE_QFS_SETTING_RSP = -90;
    public final static int QFP_RETRIEVE_QFS_SETTING_RSP = -92;
}
