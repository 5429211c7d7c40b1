/*
 * Defines the integer command codes that name each operation of the QFP command set. They are
 * compile-time constants grouped by numeric range: 0 on its own, an unbroken run from 100 to 165,
 * and sparser blocks starting at 300 and at 400.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

/**
 * The class is package-private and holds only static final ints, so it carries no state. Because
 * the values are compile-time constants, Java copies them into every class that reads them, so
 * changing one means rebuilding those classes too.
 */
class QfpTzApi {
    /**
     * Sits apart from the 100-based range, and no other constant here reuses 0.
     */
    public static final int QFP_CMD_GET_VERSION = 0;

    /**
     * Codes 100 to 165 run without gaps, one per name, so a new code placed in the middle would
     * collide with an existing one; new codes in this run have to go after 165.
     */
    public static final int QFP_CMD_OPEN_FRAMEWORK = 100;
    public static final int QFP_CMD_ENUM_DEVICES = 101;
    public static final int QFP_CMD_OPEN_DEVICE = 102;
    public static final int QFP_CMD_CLOSE_DEVICE = 103;

    public static final int QFP_CMD_ENROLL_BEGIN =  104;
    public static final int QFP_CMD_ENROLL_CAPTURE =  105;
    public static final int QFP_CMD_ENROLL_COMMIT =  106;
    public static final int QFP_CMD_ENROLL_CANCEL = 107;

    public static final int QFP_CMD_RETRIEVE_ENROLLMENT = 108;
    public static final int QFP_CMD_DELETE_ENROLLMENT = 109;
    public static final int QFP_CMD_DELETE_FINGER = 110;
    public static final int QFP_CMD_DELETE_ALL_ENROLLMENTS = 111;

    public static final int QFP_CMD_IDENTIFY_CAPTURE = 112;
    public static final int QFP_CMD_VERIFY_CAPTURE = 113;

    public static final int QFP_CMD_FULL_CALIBRATION = 114;
    public static final int QFP_CMD_REALTIME_CALIBRATION = 115;

    public static final int QFP_CMD_CLOSE_FRAMEWORK = 116;
    public static final int QFP_CMD_RETRIEVE_ENROLLEE_ID = 117;

    public static final int QFP_CMD_DEVICE_CONTROL = 118;

    public static final int QFP_CMD_CALIB_AND_TEST = 119;
    public static final int QFP_CMD_PRE_ENROLL = 120;
    public static final int QFP_CMD_GET_AUTHENTICATOR_ID = 121;
    public static final int QFP_CMD_VERIFY_ENROLL = 122;
    public static final int QFP_CMD_POST_ENROLL = 123;
    public static final int QFP_CMD_SET_ACTIVE_STORAGE_PATH = 124;
    public static final int QFP_CMD_ENUM_ENROLLMENTS = 125;
    public static final int QFP_CMD_SET_ENCAPSULATED_KEY = 126;
    public static final int QFP_CMD_DETECT_FINGER = 127;
    public static final int QFP_CMD_ENROLL_OPTIMIZE = 128;
    public static final int QFP_CMD_ENROLL_UPDATE = 129;
    public static final int QFP_CMD_SET_LIVENESS_CONFIGURATION = 130;
    public static final int QFP_CMD_GET_LIVENESS_CONFIGURATION = 131;
    public static final int QFP_CMD_RX_IPC = 132;
    public static final int QFP_CMD_TX_IPC = 133;
    public static final int QFP_CMD_SET_FINGER_DETECT_MODE = 134;
    public static final int QFP_CMD_HANDLE_SSR = 135;
    public static final int QFP_CMD_POST_EVENT = 136;
    public static final int QFP_CMD_SET_CONFIG_VALUE = 137;
    public static final int QFP_CMD_GET_CONFIG_VALUE = 138;
    public static final int QFP_CMD_PRE_SL_CONFIG    = 139;
    public static final int QFP_CMD_SET_SECURITY_LEVELS    = 140;
    public static final int QFP_CMD_GET_SECURITY_LEVELS    = 141;
    public static final int QFP_CMD_SET_PROTECTIVE_FILM_STATUS = 142;
    public static final int QFP_CMD_AIRIMAGE_CAPTURE = 143;

    public static final int QFP_CMD_CHECK_ASIC_STATUS = 144;
    public static final int QFP_CMD_SET_TOUCHINFO_EVENT = 145;

    public static final int QFP_CMD_BIO_SERVICE_REQ = 146;
    public static final int QFP_CMD_IDENTIFY_CANCEL = 147;
    public static final int QFP_CMD_HRM_DS_SCAN = 148;

    public static final int QFP_CMD_IDENTIFY_INIT = 149;
    public static final int QFP_CMD_IDENTIFY_FINAL = 150;
    public static final int QFP_CMD_ENROLL_TAP_INIT = 151;
    public static final int QFP_CMD_ENROLL_TAP_FINAL = 152;
    public static final int QFP_CMD_SET_SYSTEM_EVENT = 153;
    public static final int QFP_CMD_GET_ADDITIONAL_LOGGING = 154;

    /**
     * Tie, untie and QFS-setting operations each get a pre, main and post code. The tie trio is
     * 155 to 157 and the untie trio is 158 to 160. The QFS group is ordered pre 162, post 163,
     * update 164, retrieve 165, so its main step does not sit between pre and post.
     */
    public static final int QFP_CMD_PRE_TIE_FINGERS = 155;
    public static final int QFP_CMD_TIE_FINGERS = 156;
    public static final int QFP_CMD_POST_TIE_FINGERS = 157;

    public static final int QFP_CMD_PRE_UNTIE_FINGERS = 158;
    public static final int QFP_CMD_UNTIE_FINGERS = 159;
    public static final int QFP_CMD_POST_UNTIE_FINGERS = 160;

    public static final int QFP_CMD_RETRIEVE_TIED_FINGER_LIST = 161;

    public static final int QFP_CMD_PRE_UPDATE_QFS_SETTING = 162;
    public static final int QFP_CMD_POST_UPDATE_QFS_SETTING = 163;
    public static final int QFP_CMD_UPDATE_QFS_SETTING = 164;
    public static final int QFP_CMD_RETRIEVE_QFS_SETTING = 165;

    /**
     * This is the only code defined in the 300 block; the next constants resume at 314.
     */
    public static final int QFP_CMD_IDENTIFY_CAPTURE_MFM = 300;

    public static final int QFP_CMD_SET_NON_BIOMETRICS_MODE = 314;
    public static final int QFP_CMD_GET_NON_BIOMETRICS_MODE = 315;

    /**
     * The force-data pair is 316 and 319, which leaves 317 and 318 without a name here.
     */
    public static final int QFP_CMD_GET_FORCE_DATA = 316;
    public static final int QFP_CMD_GET_FORCE_DATA_CAL = 319;


    /**
     * The 400 block is sparse: 400 to 402, then 409 to 413, with 403 to 408 unnamed here. The four
     * stylus codes run 410 to 413.
     */
    public static final int QFP_CMD_ENABLE_IPC_IRQ = 400;
    public static final int QFP_CMD_DISABLE_IPC_IRQ = 401;
    public static final int QFP_CMD_ENABLE_FINGER_EVENT = 402;
    public static final int QFP_CMD_FORCESENSE_SET_TOUCH_EVENT = 409;

    public static final int QFP_CMD_STYLUS_INIT = 410;
    public static final int QFP_CMD_STYLUS_DRAW = 411;
    public static final int QFP_CMD_STYLUS_SBGE = 412;
    public static final int QFP_CMD_STYLUS_DEINIT = 413;
}
