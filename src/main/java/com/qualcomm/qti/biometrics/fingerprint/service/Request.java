/*
 * Defines the common shape of a service request: an int request code from the REQ_* table, a
 * scheduling type from REQ_TYPE_*, the caller's client id and an id handed out by StateMachine.
 * Subclasses set the code, type and client when they are built. StateMachine.request later calls
 * setRequestId with a pooled id and keys its running map by that id. The ReqEnum names exist so
 * logs can show a code by its ordinal.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

public abstract class Request {

    /**
     * Request codes run from 0 to 52 with no gaps, and each must equal the ordinal of its ReqEnum
     * constant. StateMachine logs a request with ReqEnum.values()[req], so code 9 prints TIE. A
     * code outside 0 to 52 would throw ArrayIndexOutOfBoundsException there.
     */
    public static final int REQ_START_LIVE_CAPTURE = 0;
    public static final int REQ_STOP_LIVE_CAPTURE = 1;
    public static final int REQ_REGISTER_CALLBACK = 2;
    public static final int REQ_UNREGISTER_CALLBACK = 3;
    public static final int REQ_GET_VERSION = 4;
    public static final int REQ_CAPTURE_AIR_IMAGE = 5;
    public static final int REQ_START_HRM_CAPTURE = 6;
    public static final int REQ_STOP_HRM_CAPTURE = 7;
    public static final int REQ_PRE_TIE = 8;
    public static final int REQ_TIE = 9;
    public static final int REQ_POST_TIE = 10;
    public static final int REQ_PRE_UNTIE = 11;
    public static final int REQ_UNTIE = 12;
    public static final int REQ_POST_UNTIE = 13;
    public static final int REQ_ENUM_TIED = 14;
    public static final int REQ_PRE_UPDATE_QFS = 15;
    public static final int REQ_UPDATE_QFS = 16;
    public static final int REQ_POST_UPDATE_QFS = 17;
    public static final int REQ_RETRIEVE_QFS = 18;
    public static final int REQ_GET_QFS_ENROLLRECORD = 19;
    public static final int REQ_PAUSE_ENROLLMENT = 20;
    public static final int REQ_RESUME_ENROLLMENT = 21;
    public static final int REQ_SET_CONFIG = 22;
    public static final int REQ_GET_CONFIG = 23;
    public static final int REQ_SKIP_FINGERDETECT = 24;
    public static final int REQ_ENABLE_WOF_FINGERDETECT = 25;
    public static final int REQ_DISABLE_WOF_FINGERDETECT = 26;
    public static final int REQ_REGISTER_DEBUG_CALLBACK = 27;
    public static final int REQ_UNREGISTER_DEBUG_CALLBACK = 28;
    public static final int REQ_EXECUTE_DEBUG_CMD = 29;
    public static final int REQ_STOP_EXECUTE_DEBUG_CMD = 30;
    public static final int REQ_NOTIFY_POWER_STATE_ON = 31;
    public static final int REQ_NOTIFY_POWER_STATE_OFF = 32;
    public static final int REQ_FORCESENSE_REGISTER = 33;
    public static final int REQ_FORCESENSE_UNREGISTER = 34;
    public static final int REQ_START_FORCESENSE = 35;
    public static final int REQ_STOP_FORCESENSE = 36;
    public static final int REQ_FORCESENSE_BGE = 37;
    public static final int REQ_FORCESENSE_DELETE_BGE = 38;
    public static final int REQ_FORCESENSE_SET_TOUCH_EVENTS = 39;
    public static final int REQ_STYLUS_INIT = 40;
    public static final int REQ_STYLUS_DRAW = 41;
    public static final int REQ_STYLUS_SBGE = 42;
    public static final int REQ_STYLUS_DEINIT = 43;
    public static final int REQ_STYLUS_REGISTER = 44;
    public static final int REQ_STYLUS_UNREGISTER = 45;
    public static final int REQ_START_FORCESENSE_CAL = 46;
    public static final int REQ_STOP_FORCESENSE_CAL = 47;
    public static final int REQ_FORCESENSE_CALIBRATION_BG = 48;
    public static final int REQ_FORCESENSE_CALIBRATION_FG = 49;
    public static final int REQ_FORCESENSE_CALIBRATION_GENERATE = 50;
    public static final int REQ_FORCESENSE_CALIBRATION_COMMIT = 51;
    public static final int REQ_FORCESENSE_CALIBRATION_CLEAR = 52;

    public static final int REQ_TYPE_I = 0;
    public static final int REQ_TYPE_II = 1;
    public static final int REQ_TYPE_III = 2;


    /**
     * Holds the request code from the REQ_* constants, which is also the key into StateMachine's
     * whitelist map.
     */
    int req;
    int reqType;
    /**
     * Keeps the default 0 until StateMachine accepts the request. It then holds a pooled id from 0
     * to 4, which closeRequestById uses to free the slot.
     */
    int reqId;
    /**
     * StateMachine.getRequestByClient matches on this to find all of one client's running
     * requests.
     */
    int clientId;

    /**
     * StateMachine.request calls this just before the request enters the running map, so a
     * rejected request is never given an id.
     */
    public void setRequestId(int id) {
        reqId = id;
    }

    /**
     * The names are in the same order as the REQ_* codes, so values()[code] turns a code into its
     * log label. HRM_CAPTURE stands at ordinal 6 for REQ_START_HRM_CAPTURE. Adding a code means
     * adding a name at the same position.
     */
    public enum ReqEnum {
        START_LIVE_CAPTURE,
        STOP_LIVE_CAPTURE,
        REGISTER_CALLBACK,
        UNREGISTER_CALLBACK,
        GET_VERSION,
        CAPTURE_AIR_IMAGE,
        HRM_CAPTURE,
        STOP_HRM_CAPTURE,
        PRE_TIE, TIE,
        POST_TIE,
        PRE_UNTIE,
        UNTIE,
        POST_UNTIE,
        ENUM_TIED,
        PRE_UPDATE_QFS,
        UPDATE_QFS,
        POST_UPDATE_QFS,
        RETRIEVE_QFS,
        GET_QFS_ENROLLRECORD,
        PAUSE_ENROLLMENT,
        RESUME_ENROLLMENT,
        SET_CONFIG,
        GET_CONFIG,
        SKIP_FINGERDETECT,
        ENABLE_WOF_FINGERDETECT,
        DISABLE_WOF_FINGERDETECT,
        REGISTER_DEBUG_CALLBACK,
        UNREGISTER_DEBUG_CALLBACK,
        EXECUTE_DEBUG_CMD,
        STOP_EXECUTE_DEBUG_CMD,
        NOTIFY_POWER_STATE_ON,
        NOTIFY_POWER_STATE_OFF,
        FORCESENSE_REGISTER,
        FORCESENSE_UNREGISTER,
        START_FORCESENSE,
        STOP_FORCESENSE,
        FORCESENSE_BGE,
        FORCESENSE_DELETE_BGE,
        FORCESENSE_SET_TOUCH_EVENTS,
        STYLUS_INIT,
        STYLUS_DRAW,
        STYLUS_SBGE,
        STYLUS_DEINIT,
        STYLUS_REGISTER,
        STYLUS_UNREGISTER,
        START_FORCESENSE_CAL,
        STOP_FORCESENSE_CAL,
        FORCESENSE_CALIBRATION_BG,
        FORCESENSE_CALIBRATION_FG,
        FORCESENSE_CALIBRATION_GENERATE,
        FORCESENSE_CALIBRATION_COMMIT,
        FORCESENSE_CALIBRATION_CLEAR
    }

}
