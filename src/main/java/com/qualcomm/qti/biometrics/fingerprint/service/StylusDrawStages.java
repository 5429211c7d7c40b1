/*
 * Holds three int stage codes for stylus drawing, numbered 0 to 2.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class StylusDrawStages {

    public static final int QFP_STYLUS_ACTION_RESERVED = 0;
    public static final int QFP_STYLUS_ACTION_DRAW_INIT = 1;
    public static final int QFP_STYLUS_ACTION_GET_XY = 2;

}
