/*
 * Lists result codes as enum constants whose int value is read through code(). Daemon results sit
 * near zero, service admission results start at 1000 and debug results run from 0 to 5.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

public enum StatusCode {
    QFP_SUCCESS(0),
    QFP_TIMEOUT(1),
    QFP_CANCEL(2),
    QFP_STOPPED(3),
    QFP_CONTINUE(4),
    QFP_FAILURE(-1),
    QFP_ERR_FATAL_UNLOAD_REQUIRED(-11),
    QFP_ERR_UNKNOWN_COMMAND(-110),
    QFP_ERR_NOT_IMPLEMENTED(-120),
    QFP_ERR_NOT_INITIALIZED(-130),
    QFP_ERR_BAD_PARAM(-140),
    QFP_ERR_NOT_FOUND(-150),
    QFP_ERR_NOT_COMPLETE(-160),
    QFP_ERR_INSUFFICIENT_DATA(-170),
    QFP_ERR_CALIBRATION_NEEDED(-180),
    QFP_ERR_HW_NOT_AVAILABLE(-190),

    QFP_SERVICE_REQ_ACCEPT(1000),
    QFP_SERVICE_REQ_BUSY_REJECT(1001),
    QFP_SERVICE_REQ_EXCEED_MAX_REQUESTS(1002),
    QFP_SERVICE_REQ_UNSUPPORTED(1003),
    QFP_SERVICE_REQ_BAD_PARAMETER(1004),
    QFP_SERVICE_REMOTE_EXCEPTION(1005),

    /**
     * Debug codes reuse 0 to 5, which clash with QFP_SUCCESS through QFP_CONTINUE, so an int alone
     * cannot tell which constant it came from. Compare codes only within one group.
     */
    QFP_DEBUG_SUCCESS(0),
    QFP_DEBUG_FEATURE_UNAVAILABLE(1),
    QFP_DEBUG_INVALID_CONTROL_ID(2),
    QFP_DEBUG_EXECUTION_IN_PROGRESS(3),
    QFP_DEBUG_UNDEFINED_ERROR(4),
    QFP_DEBUG_BAD_PARAM(5);

    int value;
    StatusCode (int code) {
        value = code;
    }

    public int code(){
        return value;
    }
}
