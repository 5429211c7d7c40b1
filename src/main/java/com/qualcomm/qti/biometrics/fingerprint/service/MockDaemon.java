/*
 * Implements IQtiExtendedFingerprint entirely in process, answering calls with fixed values or
 * generated data rather than reaching a device. Most interface methods return 0, null or a success
 * code at once. processRequest does the real work: it parses a little-endian request whose first
 * int selects a command, usually returns a 4-byte status, and often posts later onStatus callbacks
 * from a one-thread scheduled executor or from a dedicated thread. Those callbacks go to
 * mClientCallback, which only retrieveDebugData sets. Commands are linked through shared fields:
 * currentState keeps exclusive activities apart, touch events set the finger count that drives the
 * force-sense stages, and stylus init must come before draw and SBGE.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.hidl.base.V1_0.DebugInfo;
import android.os.IHwBinder;
import android.os.NativeHandle;
import android.os.RemoteException;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import vendor.qti.hardware.fingerprint.V1_0.BiasTestResult;
import vendor.qti.hardware.fingerprint.V1_0.CaptouchCalibrationResult;
import vendor.qti.hardware.fingerprint.V1_0.ContactResistanceTestResult;
import vendor.qti.hardware.fingerprint.V1_0.DbiasCalibrationResult;
import vendor.qti.hardware.fingerprint.V1_0.DigitalTestResult;
import vendor.qti.hardware.fingerprint.V1_0.FieldMfgFormat;
import vendor.qti.hardware.fingerprint.V1_0.IQfpAndroidServices;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;
import vendor.qti.hardware.fingerprint.V1_0.ImageQualityTestResult;
import vendor.qti.hardware.fingerprint.V1_0.NoiseTestResult;
import vendor.qti.hardware.fingerprint.V1_0.OtpTestResult;
import vendor.qti.hardware.fingerprint.V1_0.PsfCalibrationResult;
import vendor.qti.hardware.fingerprint.V1_0.PsfSettingFormat;
import vendor.qti.hardware.fingerprint.V1_0.PsfVerificationResult;
import vendor.qti.hardware.fingerprint.V1_0.ReadInfoResult;
import vendor.qti.hardware.fingerprint.V1_0.TemperatureTestResult;
import vendor.qti.hardware.fingerprint.V1_0.TxTestResult;

/**
 *  MockDaemon
 *  The mocking process for both framework & daemon
 */
public class MockDaemon implements IQtiExtendedFingerprint {
    private final static String TAG = "qfp-service.MockDaemon";
    /**
     * Static and written by the constructor, so it always refers to the most recently built
     * instance and stays null until one exists.
     */
    private static MockDaemon mService;
    /**
     * Number of random bytes placed in DUMMY_AUTH_TOKEN. The token is appended to the
     * retrieve-setting reply, which is sized from this list's length rather than from this
     * constant.
     */
    private final int AUTH_TOKEN_LENGTH = 69;
    /**
     * Length of dummyPayload. buildDebugOnStatusExt also writes this value into its header, so the
     * declared length and the bytes that follow it agree.
     */
    private final int DUMMY_SIZE = 51200;
    /**
     * Set only by retrieveDebugData. Every scheduled task and worker thread reads it when it runs,
     * not when it is scheduled, and skips the send while it is null. A callback registered after a
     * command is issued therefore still receives that command's delayed replies.
     */
    private IQtiExtendedFingerprintCallback mClientCallback;
    /**
     * Random bytes generated once in the constructor and reused unchanged by every capture, scan
     * and debug reply. The content differs from one instance to the next.
     */
    private final ArrayList<Byte> dummyPayload;
    private final ArrayList<Byte> DUMMY_AUTH_TOKEN;
    /**
     * A pool of one thread, so all delayed and periodic tasks run one after another. A task that
     * blocks in a remote callback delays every other pending task.
     */
    ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /**
     * Holds only the most recently started periodic task. Starting another periodic command
     * replaces the reference, and cancel and stylus deinit act only on whatever it currently
     * holds.
     */
    ScheduledFuture<?> scheduledFuture;

    /**
     * The single setting most recently stored by the update-setting command. The retrieve command
     * returns its value only when the requested id matches its key, so a newer update replaces any
     * older one.
     */
    private AbstractMap.SimpleEntry<Integer, Integer> qfsSettingPair;

    /**
     * Returns the static instance without creating one, so it yields null if no MockDaemon has
     * been constructed yet. That case is only logged.
     */
    public static MockDaemon getService() {
        Log.v(TAG, "getService");
        if(mService == null) {
            Log.v(TAG, "get null mService");
        }
        return mService;
    }

    /**
     * Guards exclusive activities. Scan, dump, BGE update and force-sense on refuse to start
     * unless this is IDLE. cancel, BGE disable and the end of each force-sense thread return it to
     * IDLE.
     */
    private State currentState = State.IDLE;
    /**
     * Set by stylus init and cleared by stylus deinit. Draw and SBGE check it and reply with a
     * not-initialized status when it is false.
     */
    private boolean stylusMode = false;
    /**
     * Next index into the draw coordinate array. Each periodic draw tick advances it by 2, and
     * every new draw command resets it to 0.
     */
    private int indexCoordinates = 0;
    /**
     * Maps each registered death recipient to its cookie. Registering the same recipient again
     * replaces the stored cookie.
     */
    private final Map<IHwBinder.DeathRecipient, Long> deathRecipients = new HashMap<IHwBinder.DeathRecipient, Long>();
    /**
     * Backs getConfigValue and setConfigValue. The constructor preloads two keys whose
     * comma-separated values are returned verbatim.
     */
    private final Map<String, String> configPairs = new HashMap<String, String>();
    /**
     * Touches currently held down, keyed by touch id. Its size becomes mNumFingers after every
     * touch-event command.
     */
    private Map<Integer, ForceSenseTouchEvent> touches;
    /**
     * Volatile so the force-sense worker thread sees the stop flag written by the request thread.
     * Being static, it is shared by every instance.
     */
    private static volatile boolean cancelGetForceData = false;
    /**
     * Count of touches held down. processRequest writes it and the force-sense thread reads it to
     * choose between the pre-foreground, foreground and background stages.
     */
    private int mNumFingers = 0;
    /**
     * Sensor counts written into force packets. The fixed buffer sizes below assume 8 force and 4
     * temperature sensors; larger counts would write past those buffers.
     */
    private int QFP_NUM_FORCE_SENSORS = 8;
    private int QFP_MAX_TEMPERATURE_SENSOR_COUNT = 4;
    /**
     * Values compared against the sub-command of a non-biometric-mode request: 0 stops force
     * sensing, 1 starts it, 2 stops calibration and 3 starts calibration.
     */
    private static final int QFP_FORCESENSE_FLAG_OFF = 0;
    private static final int QFP_FORCESENSE_FLAG_ON = 1;
    private static final int QFP_FORCESENSE_FLAG_CAL_OFF = 2;
    private static final int QFP_FORCESENSE_FLAG_CAL_ON = 3;
    /**
     * Single slot holding the calibration stage posted by the GET_FORCE_DATA_CAL command. The
     * calibration thread reads it and resets it to INIT under forcesenseCalLock, so each posted
     * stage is consumed once, and a second post before consumption overwrites the first.
     */
    private int calStage = 0;
    /**
     * Volatile stop flag for the calibration thread. The calibration-off request sets it, and so
     * do the DEINIT, GENERATE and COMMIT stages, which end the thread after one reply.
     */
    private static volatile boolean forceSenseCalCancelled = false;
    /**
     * Monitor that the calibration thread waits on while idle. GET_FORCE_DATA_CAL and the
     * calibration-off flag call notifyAll on it to wake that thread.
     */
    private Object forcesenseCalLock = new Object();
    /**
     * Length of each calibration capture in seconds. The thread sleeps calDuration*1000 ms, so the
     * default 10 gives a 10000 ms pause before the data is sent.
     */
    private int calDuration = 10;
    /**
     * Added to every simulated ADC value in the foreground calibration stage. With the default
     * 200, the eight sensors read 200, 205, up to 235.
     */
    private int calWeight = 200;
    /**
     * Read from calibration requests and only logged.
     */
    private int calLocation = 0;

    /**
     * Registers itself as the static service and builds the random payload and token. Those stay
     * fixed for the instance's lifetime because every reply shares the same lists.
     */
    public MockDaemon() {
        mService = this;
        dummyPayload = new ArrayList<Byte>();
        // One Random fills both the payload and the token, so the two byte sequences come from a
        // single stream.
        Random randomHandler = new Random();
        byte[] dummies = new byte[DUMMY_SIZE];
        randomHandler.nextBytes(dummies);
        for (byte b: dummies) {
           dummyPayload.add(b);
        }

        DUMMY_AUTH_TOKEN = new ArrayList<Byte>();
        byte[] tokenBytes = new byte[AUTH_TOKEN_LENGTH];
        randomHandler.nextBytes(tokenBytes);
        for (byte b: tokenBytes) {
           DUMMY_AUTH_TOKEN.add(b);
        }
        // Starts with no touches, so mNumFingers is 0 and the force-sense thread idles in its
        // pre-foreground stage until a touch-event command arrives.
        touches = new HashMap<Integer, ForceSenseTouchEvent>();

        // Default configuration entries. setConfigValue may overwrite them, and they are returned
        // as stored strings without being parsed.
        configPairs.put("FSAV", "14,535,1660,160,120,250,400,300,300,700,600,400,400,3,4");
        configPairs.put("TEAV", "1,340,1592,660,1832");
    }

    /**
     * Returns null, so this object has no binder of its own and is usable only by direct
     * in-process calls.
     */
    @Override
    public IHwBinder asBinder() { return null; }

    /**
     * From here through notifyAlarm, each override ignores its arguments and returns 0 or null, or
     * does nothing when it returns void.
     */
    @Override
    public int testInit() throws RemoteException { return 0; }

    @Override
    public int testDeinit() throws RemoteException { return 0; }

    @Override
    public String testParamGet(int arg0) throws RemoteException { return null; }

    @Override
    public void testParamSet(int arg0, String arg1) throws RemoteException { }

    @Override
    public ImageQualityTestResult testImageQuality() throws RemoteException { return null; }

    @Override
    public PsfCalibrationResult psfCalibraton() throws RemoteException { return null; }

    @Override
    public PsfSettingFormat calibratePsfSettings() throws RemoteException { return null; }

    @Override
    public PsfVerificationResult runPsfVerification() throws RemoteException { return null; }

    @Override
    public DigitalTestResult testDigital() throws RemoteException { return null; }

    @Override
    public int bgeCalibration() throws RemoteException { return 0; }

    @Override
    public TemperatureTestResult testTemperature() throws RemoteException { return null; }

    @Override
    public ContactResistanceTestResult testContactResistance() throws RemoteException { return null; }

    @Override
    public CaptouchCalibrationResult captouchCalibration() throws RemoteException { return null; }

    @Override
    public int runBoostRegulation() throws RemoteException { return 0; }

    @Override
    public BiasTestResult testTft() throws RemoteException { return null; }

    @Override
    public BiasTestResult testRx() throws RemoteException { return null; }

    @Override
    public TxTestResult testTx() throws RemoteException { return null; }

    @Override
    public int bgeBinsExpiration(int arg0) throws RemoteException { return 0; }

    @Override
    public DbiasCalibrationResult dbiasCalibration() throws RemoteException { return null; }

    @Override
    public NoiseTestResult testNoise() throws RemoteException { return null; }

    @Override
    public ReadInfoResult readInfo() throws RemoteException { return null; }

    @Override
    public int getPingResult() throws RemoteException { return 0; }

    @Override
    public int sendPingCmd() throws RemoteException { return 0; }

    @Override
    public int writeCalibration() throws RemoteException { return 0; }

    @Override
    public String calibrationGet(String arg0) throws RemoteException { return null; }

    @Override
    public void calibrationSet(String arg0, String arg1) throws RemoteException { }

    @Override
    public int toggleDumpStream(int arg0) throws RemoteException { return 0; }

    @Override
    public int powerTest() throws RemoteException { return 0; }

    @Override
    public OtpTestResult getOtpValue() throws RemoteException { return null; }

    @Override
    public int isFingerprintEnabled() throws RemoteException { return 0; }

    @Override
    public int notifyPowerState(int arg0) throws RemoteException { return 0; }

    @Override
    public int postEvent(ArrayList<Byte> arg0) throws RemoteException { return 0; }

    @Override
    public int notifyAlarm() throws RemoteException { return 0; }

    /**
     * Only logs the call; the services object passed in is not stored anywhere.
     */
    @Override
    public int registerAndroidServices(IQfpAndroidServices arg0) throws RemoteException {
        Log.d(TAG, "registerAndroidServices not implemented");
        return 0;
    }

    /**
     * Returns 0 without keeping the callback, so no match result is ever delivered through it.
     */
    @Override
    public int match(IQtiExtendedFingerprintCallback arg0, int arg1, String arg2, ArrayList<Byte> arg3, String arg4, int arg5) throws RemoteException { return 0; }

    /**
     * Stops only the periodic task held in scheduledFuture, interrupting it if it is running.
     * One-shot replies already scheduled and the force-sense threads keep going, since those use
     * their own flags. It resets currentState to IDLE whichever activity held it and always
     * reports success.
     */
    @Override
    public int cancel() throws RemoteException {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        currentState = State.IDLE;
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public String retrieveUser(long arg0) throws RemoteException { return null; }

    @Override
    public int enableFingerEvent(int arg0) throws RemoteException { return 0; }

    @Override
    public int disableFingerEvent() throws RemoteException { return 0; }

    @Override
    public int setLivenessEnabled(ArrayList<Byte> arg0, byte arg1) throws RemoteException { return 0; }

    @Override
    public byte getLivenessEnabled(ArrayList<Byte> arg0) throws RemoteException { return 0; }

    /**
     * Uses the callback passed in here, not mClientCallback. The task first fires after 100 ms,
     * then every 200 ms, sending the whole random payload each time until cancel or stylus deinit
     * stops it. It replaces any periodic task that scheduledFuture held.
     */
    @Override
    public int startCapture(IQtiExtendedFingerprintCallback callback, int arg1) throws RemoteException {
        Log.d(TAG, "startCapture");
        // An exception other than RemoteException escaping this task would silently end the
        // repetition, as is standard for scheduleAtFixedRate.
        scheduledFuture = executorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    callback.onCapture(0, 0, dummyPayload);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            }, 100, 200, TimeUnit.MILLISECONDS);
        return StatusCode.QFP_SUCCESS.code();
    }

    /**
     * Builds a new object on every call with a success status, a fixed capabilities string and a
     * version list holding the single value 1.
     */
    @Override
    public vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo getFrameworkInfo() throws RemoteException {
        vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo fwInfo = new vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo();
        fwInfo.status = StatusCode.QFP_SUCCESS.code();
        fwInfo.capabilities = "MockCapabilities";
        fwInfo.version = new ArrayList<Integer>();
        fwInfo.version.add(1);

        return fwInfo;
    }

    @Override
    public ArrayList<String> enumEnrollments() throws RemoteException { return null; }

    /**
     * The enrollee argument is ignored. Every call returns the same record with two finger ids,
     * "0" and "1", and zero date and database status.
     */
    @Override
    public vendor.qti.hardware.fingerprint.V1_0.EnrollRecord getEnrollRecord(String arg0) throws RemoteException {
        vendor.qti.hardware.fingerprint.V1_0.EnrollRecord enrollRecord = new vendor.qti.hardware.fingerprint.V1_0.EnrollRecord();

        enrollRecord.status = StatusCode.QFP_SUCCESS.code();
        enrollRecord.fingers.add("0");
        enrollRecord.fingers.add("1");
        enrollRecord.enrollmentDate = 0;
        enrollRecord.dbStatus = 0;
        enrollRecord.enrolleeId = "0";
        return enrollRecord;
    }

    /**
     * Returns an empty list rather than null, so callers can iterate the result without a null
     * check.
     */
    @Override
    public ArrayList<Byte> getDebugData(String arg0) throws RemoteException { return new ArrayList<Byte>(); }

    @Override
    public byte isIvvEnabled() throws RemoteException { return 0; }

    @Override
    public int enableIvv() throws RemoteException { return 0; }

    @Override
    public int disableIvv() throws RemoteException { return 0; }

    /**
     * Synchronized on this instance, so requests are handled one at a time. The scheduled tasks
     * and worker threads it starts run outside this lock and read fields such as mClientCallback
     * and mNumFingers on their own. The method returns null for a request that is too short, an
     * unknown command, or a stylus command issued before init.
     */
    @Override
    public synchronized ArrayList<Byte> processRequest(ArrayList<Byte> reqBytes) throws RemoteException {
        Log.v(TAG, "processRequest");

        ByteBuffer rspBuffer = null;
        // Four bytes is the minimum because the command id is a 4-byte int at offset 0; control
        // and sub-command are read later and default to 0 when absent.
        if(reqBytes == null || reqBytes.size() < 4) {
            Log.e(TAG, "Invalid request");
            return null;
        }
        // Copies the request into a little-endian buffer, so bytes 05 00 00 00 give cmd 5.
        RequestPacket reqObj = new RequestPacket(reqBytes);
        int cmd = reqObj.cmd;
        Log.d(TAG, String.format("processRequest cmd %d", cmd));
        switch(cmd) {

             // Acknowledges with success and nothing else happens.
             case QfpTzApi.QFP_CMD_AIRIMAGE_CAPTURE: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
             }

             // Control comes from offset 4 and the sub-command from offset 8. handleCalibTest
             // builds the reply, including every failure status it returns.
             case QfpTzApi.QFP_CMD_CALIB_AND_TEST: {
                Log.d(TAG, "QFP_CMD_CALIB_AND_TEST: " + "control " + reqObj.getControl());
                rspBuffer = handleCalibTest(reqObj.getControl(), reqObj.getSubCmd(), reqObj.getReqBuffer());
                break;
             }

             // Replies with success at once, then sends QFP_HRM_DS_SCAN_OK with the random payload
             // every 500 ms, starting after 500 ms. The task replaces scheduledFuture and runs
             // until cancel or stylus deinit stops it. currentState is left unchanged.
             case QfpTzApi.QFP_CMD_HRM_DS_SCAN: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                scheduledFuture = executorService.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        if (mClientCallback != null) {
                            try {
                                mClientCallback.onStatus(QfpInfoStatus.QFP_HRM_DS_SCAN_OK, dummyPayload);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 500, 500, TimeUnit.MILLISECONDS);
                break;
             }

             // The pre, main and post tie and untie phases each reply with success and then send
             // one delayed status 500 ms later. The pre phase attaches the random token, the main
             // and post phases send empty lists, and cancel cannot stop these one-shot tasks
             // because they are not stored.
             case QfpTzApi.QFP_CMD_PRE_TIE_FINGERS:
             case QfpTzApi.QFP_CMD_PRE_UNTIE_FINGERS: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_PRE_TIE_UNTIE_RSP, DUMMY_AUTH_TOKEN);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             case QfpTzApi.QFP_CMD_TIE_FINGERS:
             case QfpTzApi.QFP_CMD_UNTIE_FINGERS: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_TIE_UNTIE_RSP, new ArrayList<Byte>());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             case QfpTzApi.QFP_CMD_POST_TIE_FINGERS:
             case QfpTzApi.QFP_CMD_POST_UNTIE_FINGERS: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_POST_TIE_UNTIE_RSP, new ArrayList<Byte>());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             // Sends the random payload as the tied-finger records 500 ms after replying.
             case QfpTzApi.QFP_CMD_RETRIEVE_TIED_FINGER_LIST: {
                 rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                 rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                 executorService.schedule(()->{
                     if (mClientCallback != null) {
                         try {
                             mClientCallback.onStatus(QfpInfoStatus.QFP_TIE_RECORDS, dummyPayload);
                         } catch (RemoteException e) {
                             e.printStackTrace();
                         }
                     }
                 }, 500, TimeUnit.MILLISECONDS);
                 break;
              }

             // The challenge sent back is eight zero bytes. It is built before scheduling, and the
             // task captures that list.
             case QfpTzApi.QFP_CMD_PRE_UPDATE_QFS_SETTING: {
                ArrayList<Byte> challenge = new ArrayList<>();
                // Eight iterations give an 8-byte challenge, all zero.
                for (int i = 0; i < 8; i++ )
                    challenge.add((byte) 0);
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_PRE_UPDATE_QFS_SETTING_RSP, challenge);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             case QfpTzApi.QFP_CMD_POST_UPDATE_QFS_SETTING: {
                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_POST_UPDATE_QFS_SETTING_RSP, new ArrayList<Byte>());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             // Reads at absolute offsets from the start of the request: setting id at 73, value
             // length at 77, value bytes from 81. A request shorter than 81 plus the declared
             // length makes a get throw IndexOutOfBoundsException out of processRequest.
             case QfpTzApi.QFP_CMD_UPDATE_QFS_SETTING: {
                ByteBuffer reqBuffer = reqObj.getReqBuffer();
                // A length above 4 shifts byte 4 by 32, which Java reduces modulo 32 to a shift of
                // 0, so that byte is added onto the low byte.
                int settingId = reqBuffer.getInt(8 + 65);
                int size = reqBuffer.getInt(8 + 69);
                int value = 0;
                // The value is assembled little-endian: size 2 with bytes 0x10, 0x02 gives 16 + (2
                // << 8) = 528. Each byte is taken unsigned before the shift. A size of 0 leaves the
                // value at 0.
                for (int i = 0; i < size; i++) {
                    byte oneByte = reqBuffer.get(i + 8 + 73);
                    value += ((oneByte & 0xFF) << (i * 8));
                }
                // Replaces any earlier pair, so only the latest update can be retrieved.
                qfsSettingPair = new AbstractMap.SimpleEntry<Integer, Integer>(settingId, value);
                // The 12-byte reply is the id, the declared length and the assembled value. For id
                // 7, length 2 and bytes 10 02, that is 7, 2, 528 as little-endian ints.
                final ByteBuffer onStatusExt = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                onStatusExt.putInt(settingId);
                onStatusExt.putInt(size);
                onStatusExt.putInt(value);

                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_UPDATE_QFS_SETTING_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             // The requested id is the int at offset 4, the position other commands use for
             // control.
             case QfpTzApi.QFP_CMD_RETRIEVE_QFS_SETTING: {
                int reqId = reqObj.getReqBuffer().getInt(4);
                // Integer.MIN_VALUE marks "no stored value" and is returned when nothing was
                // stored or the id does not match.
                int value = Integer.MIN_VALUE;
                if (qfsSettingPair != null && reqId == qfsSettingPair.getKey()) {
                    value = qfsSettingPair.getValue();
                }
                // The reply holds three ints, then the token: id, the constant length 4, the
                // value, then the token bytes. That makes 12 + 69 = 81 bytes.
                ByteBuffer onStatusExt = ByteBuffer.allocate(12 + DUMMY_AUTH_TOKEN.size());
                onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                onStatusExt.putInt(reqId);
                onStatusExt.putInt(4);
                onStatusExt.putInt(value);
                onStatusExt.put(ByteBufferUtils.toByteBuffer(DUMMY_AUTH_TOKEN));

                rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                executorService.schedule(()->{
                    if (mClientCallback != null) {
                        try {
                            mClientCallback.onStatus(QfpInfoStatus.QFP_RETRIEVE_QFS_SETTING_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
                break;
             }

             // The calibration stage slot is reset to INIT on every mode request, before the
             // control and flag are examined. A stage posted earlier and not yet consumed is
             // therefore dropped.
             case QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE: {
                 calStage = QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_INIT;
                 int control = reqObj.getControl();
                 int flag = reqObj.getSubCmd();
                 Log.d(TAG, "QFP_CMD_SET_NON_BIOMETRICS_MODE: " + control + " " + flag);
                 // Only the force-sense control is acted on. Any other control falls through to
                 // the success reply with no effect except the stage reset above.
                 if (control == QfpNonBioMode.QFP_FORCESENSE){
                     if (flag == QFP_FORCESENSE_FLAG_ON) {
                         // Force sensing starts only from IDLE. Otherwise the failure status is
                         // the reply, and this break leaves the switch with rspBuffer already set.
                         if (currentState != State.IDLE) {
                             Log.w(TAG, "Invalid state transition");
                             rspBuffer = ByteBuffer.allocate(4);
                             rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                             rspBuffer.putInt(StatusCode.QFP_FAILURE.code());
                             break;
                         }
                         // The state and the stop flag are set before the thread starts, so a
                         // stale true flag from an earlier stop cannot make the new thread exit at
                         // once.
                         currentState = State.QFP_FORCE_SENSE;
                         cancelGetForceData = false;
                         // The worker sends, in order: a mode-on status, a data-init status, about
                         // 200 background packets, pre-foreground packets until a finger is down,
                         // then foreground or background packets until stopped, then a deinit
                         // status and a mode-off status. An interrupted sleep is only printed and
                         // the loop continues.
                         new Thread(() -> {
                             // Send onStatus about setting mode true
                             Log.d(TAG, "forcesense set mode");
                             // Mode-on status of four ints: command, success, control and the ON
                             // flag.
                             final ByteBuffer onStatusExt = ByteBuffer.allocate(16);
                             onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                             onStatusExt.putInt(QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE);
                             onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                             onStatusExt.putInt(control);
                             onStatusExt.putInt(QFP_FORCESENSE_FLAG_ON);
                             if (mClientCallback != null) {
                                 try {
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // INIT FG-BG state
                             Log.d(TAG, "forcesense get force init");
                             // dataCount numbers every background and foreground sample in one
                             // sequence, so foreground ids continue where the background run
                             // stopped.
                             int state = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_INIT;
                             int nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_BG;
                             int dataCount = 0;
                             // Five ints: command, success, INIT, next stage background and a
                             // zero.
                             final ByteBuffer onGetDataInitStatus = ByteBuffer.allocate(20);
                             onGetDataInitStatus.order(ByteOrder.LITTLE_ENDIAN);
                             onGetDataInitStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA);
                             onGetDataInitStatus.putInt(StatusCode.QFP_SUCCESS.code());
                             onGetDataInitStatus.putInt(state);
                             onGetDataInitStatus.putInt(nextState);
                             onGetDataInitStatus.putInt(0);
                             if (mClientCallback != null) {
                                 try {
                                    mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP,ByteBufferUtils.toArrayList(onGetDataInitStatus));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // BG state
                             Log.d(TAG, "forcesense init BG, cancelGetForceData " + cancelGetForceData);
                             // Ends when stopped, or after the packet sent when dataCount is 200.
                             // That packet announces PRE_FG as next, so ids 0 to 200 give 201
                             // background packets about 20 ms apart.
                             while (!cancelGetForceData && (nextState == QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_BG)) {
                                 state = nextState;
                                 // The check runs before dataCount is incremented below, so the
                                 // switch happens on the 201st packet, not the 200th.
                                 if (dataCount == 200) {
                                     nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_PRE_FG;
                                 }
                                 try {
                                     Thread.sleep(20);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                                 // Twelve header ints, 8 zero sensor ints and 4 zero doubles use
                                 // 48 + 32 + 32 = 112 bytes of the 448 allocated; the rest stays
                                 // zero. The constants 1, 80, 0, 50 and 50 are written as they
                                 // stand.
                                 final ByteBuffer onGetDataBgStatus = ByteBuffer.allocate(448);
                                 onGetDataBgStatus.order(ByteOrder.LITTLE_ENDIAN);
                                 onGetDataBgStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA);
                                 onGetDataBgStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                 onGetDataBgStatus.putInt(state);
                                 onGetDataBgStatus.putInt(nextState);
                                 onGetDataBgStatus.putInt(1);
                                 onGetDataBgStatus.putInt(QFP_NUM_FORCE_SENSORS);
                                 onGetDataBgStatus.putInt(QFP_MAX_TEMPERATURE_SENSOR_COUNT);
                                 onGetDataBgStatus.putInt(80);
                                 onGetDataBgStatus.putInt(dataCount++);
                                 onGetDataBgStatus.putInt(0) ;
                                 onGetDataBgStatus.putInt(50);
                                 onGetDataBgStatus.putInt(50);
                                 // The sensor readings and the temperatures are all zero during
                                 // the background stage.
                                 for (int i = 0;i < QFP_NUM_FORCE_SENSORS; i++)
                                    onGetDataBgStatus.putInt(0);
                                 for (int i = 0;i < QFP_MAX_TEMPERATURE_SENSOR_COUNT; i++)
                                    onGetDataBgStatus.putDouble(0.0);

                                 if (mClientCallback != null) {
                                     try {
                                        mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP,ByteBufferUtils.toArrayList(onGetDataBgStatus));
                                     } catch (RemoteException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                             // PRE_FG state
                             Log.d(TAG, "forcesense PRE FG, cancelGetForceData " + cancelGetForceData);
                             nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_PRE_FG;
                             // Repeats every 20 ms while no touch is held. The first packet after
                             // mNumFingers turns positive announces FG as next and is the last
                             // packet of this loop.
                             while (!cancelGetForceData && (nextState == QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_PRE_FG)) {
                                 state = nextState;
                                 // mNumFingers is changed only by the touch-event command, so this
                                 // loop depends on the client sending a touch with a non-zero
                                 // state.
                                 if (mNumFingers > 0) {
                                     nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_FG;
                                 } else {
                                     nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_PRE_FG;
                                 }
                                 try {
                                     Thread.sleep(20);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                                 // Pre-foreground packets are four ints: command, success, current
                                 // stage and next stage.
                                 final ByteBuffer onGetDataPreFgStatus = ByteBuffer.allocate(16);
                                 onGetDataPreFgStatus.order(ByteOrder.LITTLE_ENDIAN);
                                 onGetDataPreFgStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA);
                                 onGetDataPreFgStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                 onGetDataPreFgStatus.putInt(state);
                                 onGetDataPreFgStatus.putInt(nextState);
                                 if (mClientCallback != null) {
                                     try {
                                        mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP,ByteBufferUtils.toArrayList(onGetDataPreFgStatus));
                                     } catch (RemoteException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                             Log.d(TAG, "forcesense FG-BG loop, cancelGetForceData " + cancelGetForceData);
                             // status checking loop
                             int NUM_FORCE_PER_CAPTURE = 20;
                             // Each foreground packet carries 20 samples. The loop always begins
                             // in FG because the pre-foreground loop exits only once a finger is
                             // down or the run is stopped.
                             nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_FG;
                             // Runs until stopped and never returns to pre-foreground. When all
                             // fingers lift, one packet shows FG with BG as next, and later
                             // packets stay in BG with zero force until a finger returns.
                             while (!cancelGetForceData) {
                                 state = nextState;
                                 if (mNumFingers > 0) {
                                     nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_FG;
                                 } else {
                                     nextState = QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_BG;
                                 }
                                 // Eight header ints plus 20 samples of four ints use 32 + 320 =
                                 // 352 of the 448 bytes.
                                 final ByteBuffer onFGStatusExt = ByteBuffer.allocate(448);
                                 onFGStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                                 onFGStatusExt.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA);
                                 onFGStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                                 onFGStatusExt.putInt(state);
                                 onFGStatusExt.putInt(nextState);
                                 onFGStatusExt.putInt(NUM_FORCE_PER_CAPTURE);
                                 onFGStatusExt.putInt(0);
                                 onFGStatusExt.putInt(0);
                                 onFGStatusExt.putInt(16);
                                 for (int i = 0; i < NUM_FORCE_PER_CAPTURE; i++) {
                                     // A sine of period 100 samples and amplitude 1000. dataCount
                                     // 225 gives sin(4.5π) = 1, so 1000, and dataCount 250 gives
                                     // 0. The int cast truncates toward zero.
                                     double absForce = Math.sin(dataCount * 2 * Math.PI / 100) * 1000;
                                     Log.d(TAG, "absForce " + absForce + " forceId " + dataCount + " stage " + state);
                                     onFGStatusExt.putInt(dataCount++);
                                     // Force is reported only when this packet's stage is FG;
                                     // background packets carry 0 force with the same running ids.
                                     onFGStatusExt.putInt(state==QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_PROCESS_FG?(int)absForce:0);
                                     onFGStatusExt.putInt(50);
                                     onFGStatusExt.putInt(50);
                                 }
                                 if (mClientCallback != null) {
                                     try {
                                         mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP,ByteBufferUtils.toArrayList(onFGStatusExt));
                                     } catch (RemoteException e) {
                                         e.printStackTrace();
                                     }
                                 }
                                 // The sleep comes after the send, so the first foreground packet
                                 // goes out as soon as the pre-foreground loop ends.
                                 try {
                                     Thread.sleep(20);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // deinit status
                             Log.d(TAG, "forcesense get force deinit");
                             // Deinit status: command, success, DEINIT as both current and next
                             // stage, and a zero.
                             final ByteBuffer onGetDataDeinitStatus = ByteBuffer.allocate(20);
                             onGetDataDeinitStatus.order(ByteOrder.LITTLE_ENDIAN);
                             onGetDataDeinitStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA);
                             onGetDataDeinitStatus.putInt(StatusCode.QFP_SUCCESS.code());
                             onGetDataDeinitStatus.putInt(QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_DEINIT);
                             onGetDataDeinitStatus.putInt(QfpGetForceDataStage.QFP_FORCE_SENSE_DATA_DEINIT);
                             onGetDataDeinitStatus.putInt(0);
                             if (mClientCallback != null) {
                                 try {
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP,ByteBufferUtils.toArrayList(onGetDataDeinitStatus));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // Build the status about setting mode false
                             Log.d(TAG, "forcesense set mode false");
                             // Mode-off status with the force-sense control and the OFF flag, sent
                             // after the data loop has ended.
                             final ByteBuffer onStopExt = ByteBuffer.allocate(16);
                             onStopExt.order(ByteOrder.LITTLE_ENDIAN);
                             onStopExt.putInt(QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE);
                             onStopExt.putInt(StatusCode.QFP_SUCCESS.code());
                             onStopExt.putInt(QfpNonBioMode.QFP_FORCESENSE);
                             onStopExt.putInt(QFP_FORCESENSE_FLAG_OFF);
                             // The flag and the state are reset before the final status is sent. A
                             // client that starts force sensing again on seeing that status
                             // therefore finds IDLE and a cleared flag.
                             cancelGetForceData = false;
                             currentState = State.IDLE;
                             if (mClientCallback != null) {
                                 try {
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onStopExt));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }).start();
                     } else if (flag == QFP_FORCESENSE_FLAG_CAL_ON) {
                         // Unlike the ON flag, this branch does not check currentState before
                         // overwriting it. The cancelled flag is cleared before the thread starts
                         // so the new loop runs.
                         currentState = State.QFP_FORCE_SENSE_CAL;
                         forceSenseCalCancelled = false;
                         // The calibration thread sends mode-on and init statuses, then loops
                         // taking one posted stage at a time. BG and FG stages send data and keep
                         // the thread alive. DEINIT, GENERATE and COMMIT send one status and end
                         // it, and a stage of INIT or any other value parks it on
                         // forcesenseCalLock.
                         new Thread(() -> {
                             // Send onStatus about setting mode true
                             Log.d(TAG, "forcesense cal set mode");
                             final ByteBuffer onStatusExt = ByteBuffer.allocate(16);
                             onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                             onStatusExt.putInt(QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE);
                             onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                             onStatusExt.putInt(control);
                             onStatusExt.putInt(QFP_FORCESENSE_FLAG_CAL_ON);
                             if (mClientCallback != null) {
                                 try {
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // INIT state
                             Log.d(TAG, "forcesense get force init");
                             // Four ints are written into 20 bytes, so the last four bytes are
                             // zero.
                             final ByteBuffer onGetDataInitStatus = ByteBuffer.allocate(20);
                             onGetDataInitStatus.order(ByteOrder.LITTLE_ENDIAN);
                             onGetDataInitStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                             onGetDataInitStatus.putInt(StatusCode.QFP_SUCCESS.code());
                             //Init calibration
                             onGetDataInitStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_INIT);
                             onGetDataInitStatus.putInt(0);
                             if (mClientCallback != null) {
                                 try {
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onGetDataInitStatus));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                             // calibration request loop
                             while (!forceSenseCalCancelled) {
                                 // The loop ends when forceSenseCalCancelled is set, either by the
                                 // calibration-off request or by a terminal stage handled below.
                                 int tempCalStage;
                                 // Reading and resetting under the lock pairs with the re-check
                                 // before wait, so a stage posted between these steps is not lost.
                                 synchronized(forcesenseCalLock) {
                                     tempCalStage = calStage;
                                     //reset
                                     calStage = QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_INIT;
                                 }
                                 // Baseline capture: it sleeps for the requested duration, then
                                 // sends 100 samples with the finger-down flag 0. The thread then
                                 // loops back and waits for the next stage.
                                 if (tempCalStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_BG) { // Baseline
                                     Log.d(TAG, "start simulation BG");
                                     try {
                                         // notifyAll does not wake a sleeping thread, so a
                                         // calibration-off request during this sleep takes effect
                                         // only after the data is sent and the loop condition is
                                         // checked.
                                         Thread.sleep(calDuration*1000);
                                     } catch (InterruptedException e) {
                                         e.printStackTrace();
                                     }
                                     int debugDataLength = 100;
                                     // Each sample is 4 ints plus 8 sensor ints (48 bytes) and 4
                                     // doubles (32 bytes), so 80 bytes. With an 8-int header this
                                     // writes 32 + 8000 = 8032 bytes of the 8072 allocated.
                                     final ByteBuffer onGetDataBgStatus = ByteBuffer
                                         .allocate(debugDataLength * 48 + debugDataLength * 32 + 32 + 40);
                                     onGetDataBgStatus.order(ByteOrder.LITTLE_ENDIAN);
                                     onGetDataBgStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                                     onGetDataBgStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                     onGetDataBgStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_BG);
                                     onGetDataBgStatus.putInt(0);
                                     onGetDataBgStatus.putInt(debugDataLength);
                                     onGetDataBgStatus.putInt(QFP_NUM_FORCE_SENSORS);
                                     onGetDataBgStatus.putInt(QFP_MAX_TEMPERATURE_SENSOR_COUNT);
                                     onGetDataBgStatus.putInt(80);
                                     // Sample timestamps are just 0 to 99, and the sensor values
                                     // are j*5, so sensors 0 to 7 read 0, 5, up to 35.
                                     for (int i = 0; i < debugDataLength; ++i) {
                                         onGetDataBgStatus.putInt(i); // timestamp
                                         onGetDataBgStatus.putInt(0); // finger down flag
                                         onGetDataBgStatus.putInt(0); // finger x
                                         onGetDataBgStatus.putInt(0); // finger y
                                         for (int j = 0;j < QFP_NUM_FORCE_SENSORS; j++)
                                            onGetDataBgStatus.putInt(j*5); // adc values, different per sensor
                                         for (int j = 0;j < QFP_MAX_TEMPERATURE_SENSOR_COUNT; j++)
                                            onGetDataBgStatus.putDouble(100.0); // temperature
                                     }
                                     if (mClientCallback != null) {
                                         try {
                                         mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onGetDataBgStatus));
                                         } catch (RemoteException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 } else if (tempCalStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_FG) {  // after applying force
                                     // Foreground capture has the same layout as the baseline,
                                     // with finger-down 1 and each sensor offset by calWeight.
                                     Log.d(TAG, "start simulation FG");
                                     try {
                                         Thread.sleep(calDuration*1000);
                                     } catch (InterruptedException e) {
                                         e.printStackTrace();
                                     }
                                     int debugDataLength = 100;
                                     final ByteBuffer onGetDataFgStatus = ByteBuffer
                                         .allocate(debugDataLength * 48 + debugDataLength * 32 + 32 + 40);
                                     onGetDataFgStatus.order(ByteOrder.LITTLE_ENDIAN);
                                     onGetDataFgStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                                     onGetDataFgStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                     onGetDataFgStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_FG);
                                     onGetDataFgStatus.putInt(0);
                                     onGetDataFgStatus.putInt(debugDataLength);
                                     onGetDataFgStatus.putInt(QFP_NUM_FORCE_SENSORS);
                                     onGetDataFgStatus.putInt(QFP_MAX_TEMPERATURE_SENSOR_COUNT);
                                     onGetDataFgStatus.putInt(80);
                                     for (int i = 0; i < debugDataLength; ++i) {
                                         onGetDataFgStatus.putInt(i); // timestamp
                                         onGetDataFgStatus.putInt(1); // finger down flag
                                         onGetDataFgStatus.putInt(0); // finger x
                                         onGetDataFgStatus.putInt(0); // finger y
                                         for(int j = 0; j < QFP_NUM_FORCE_SENSORS; j++)
                                            onGetDataFgStatus.putInt(calWeight+j*5); // adc values, different per sensor
                                         for (int j = 0; j < QFP_MAX_TEMPERATURE_SENSOR_COUNT; j++)
                                            onGetDataFgStatus.putDouble(100.0); // temperature
                                     }
                                     if (mClientCallback != null) {
                                         try {
                                         mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onGetDataFgStatus));
                                         } catch (RemoteException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 } else if (tempCalStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_DEINIT) {
                                     // deinit status
                                     Log.d(TAG, "forcesense get force deinit");
                                     // DEINIT sends its status and then sets the cancelled flag,
                                     // which ends the thread and returns the state to IDLE.
                                     final ByteBuffer onGetDataDeinitStatus = ByteBuffer.allocate(16);
                                     onGetDataDeinitStatus.order(ByteOrder.LITTLE_ENDIAN);
                                     onGetDataDeinitStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                                     onGetDataDeinitStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                     onGetDataDeinitStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_DEINIT);
                                     onGetDataDeinitStatus.putInt(0);
                                     if (mClientCallback != null) {
                                         try {
                                             mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onGetDataDeinitStatus));
                                         } catch (RemoteException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                     // Build the status about setting mode false
                                     Log.d(TAG, "forcesense set mode false");
                                     final ByteBuffer onStopExt = ByteBuffer.allocate(16);
                                     onStopExt.order(ByteOrder.LITTLE_ENDIAN);
                                     onStopExt.putInt(QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE);
                                     onStopExt.putInt(StatusCode.QFP_SUCCESS.code());
                                     onStopExt.putInt(QFP_FORCESENSE_FLAG_CAL_OFF);
                                     onStopExt.putInt(0);
                                     forceSenseCalCancelled = true;
                                 } else if (tempCalStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES) {
                                     // GENERATE replies with success and ends the thread, so any
                                     // later stage needs calibration to be turned on again.
                                     Log.d(TAG, "start simulation generate");
                                     final ByteBuffer onGenerateStatus = ByteBuffer.allocate(16);
                                     onGenerateStatus.order(ByteOrder.LITTLE_ENDIAN);
                                     onGenerateStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                                     onGenerateStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                     onGenerateStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES);
                                     onGenerateStatus.putInt(0);
                                     if (mClientCallback != null) {
                                         try {
                                             mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onGenerateStatus));
                                         } catch (RemoteException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                     forceSenseCalCancelled = true;
                                 } else if (tempCalStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES) {
                                     // COMMIT also replies and ends the thread, like GENERATE.
                                     Log.d(TAG, "start simulation commit");
                                     final ByteBuffer onCommitStatus = ByteBuffer.allocate(16);
                                     onCommitStatus.order(ByteOrder.LITTLE_ENDIAN);
                                     onCommitStatus.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                                     onCommitStatus.putInt(StatusCode.QFP_SUCCESS.code());
                                     onCommitStatus.putInt(QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES);
                                     onCommitStatus.putInt(0);
                                     if (mClientCallback != null) {
                                         try {
                                             mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onCommitStatus));
                                         } catch (RemoteException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                     forceSenseCalCancelled = true;
                                 } else {
                                     // Stage 1, or any stage not handled above, parks the thread
                                     // until command 319 or the calibration stop calls notifyAll.
                                     Log.d(TAG, "wait until next request");
                                     // wait here when there is no request
                                     synchronized(forcesenseCalLock) {
                                        try {
                                            // Waits only if no stage or stop arrived since the
                                            // read above; without this check, a notifyAll sent
                                            // before the wait would be missed. The loop re-reads
                                            // calStage after any wakeup.
                                            if (calStage == QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_INIT && !forceSenseCalCancelled)
                                                forcesenseCalLock.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                         }
                                    }
                                }
                            }
                            // Reached when any calibration run ends, so the next force-sense or
                            // calibration request finds IDLE.
                            currentState = State.IDLE;
                            Log.d(TAG, "end forcesense cal thread");
                        }).start();
                     } else if (flag == QFP_FORCESENSE_FLAG_OFF) {
                         // Only raises the flag; the force thread notices it at its next loop
                         // check, within about 20 ms, and then sends the deinit and mode-off
                         // statuses itself.
                         cancelGetForceData = true;
                     } else if (flag == QFP_FORCESENSE_FLAG_CAL_OFF) {
                         // A calibration thread parked in wait is woken and leaves its loop.
                         synchronized(forcesenseCalLock) {
                             // The flag is set inside the lock so the waiting thread's re-check
                             // sees it, and notifyAll then wakes it.
                             forceSenseCalCancelled = true;
                             forcesenseCalLock.notifyAll();
                         }
                     }
                 }
                 // Success is returned for every path that reaches here, including an unmatched
                 // control or flag.
                 rspBuffer = ByteBuffer.allocate(4);
                 rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                 rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                 break;
             }

             // Reads stage, duration, weight and location from offsets 4, 8, 12 and 16, so the
             // request needs at least 20 bytes or an absolute get throws.
             case QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL: {
                 ByteBuffer byteBuffer = reqObj.getReqBuffer();
                 calStage = byteBuffer.getInt(4);
                 calDuration = byteBuffer.getInt(8);
                 calWeight = byteBuffer.getInt(12);
                 calLocation = byteBuffer.getInt(16);
                 Log.d(TAG, "Notified about calStage " + calStage + " duration " + calDuration + " calWeight " + calWeight + " location " + calLocation);
                 // With no calibration running, the stage is echoed at once on this request
                 // thread, inside the synchronized method, and the slot is cleared.
                 if (currentState == State.IDLE) {
                     final ByteBuffer onRspExt = ByteBuffer.allocate(16);
                     onRspExt.order(ByteOrder.LITTLE_ENDIAN);
                     onRspExt.putInt(QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL);
                     onRspExt.putInt(StatusCode.QFP_SUCCESS.code());
                     onRspExt.putInt(calStage);
                     onRspExt.putInt(0);
                     if (mClientCallback != null) {
                         try {
                             mClientCallback.onStatus(QfpInfoStatus.QFP_FORCESENSE_RSP, ByteBufferUtils.toArrayList(onRspExt));
                         } catch (RemoteException e) {
                             e.printStackTrace();
                         }
                     }
                     //reset
                     calStage = QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_INIT;
                 } else if (currentState == State.QFP_FORCE_SENSE_CAL) {
                     // Wake up control threads
                     synchronized(forcesenseCalLock) {
                        // The waiting calibration thread wakes and takes the posted stage. In any
                        // other state the stage stays in the slot until a later mode request
                        // resets it.
                        forcesenseCalLock.notifyAll();
                     }
                 }
                 rspBuffer = ByteBuffer.allocate(4);
                 rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                 rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                 break;
             }

             // This case has no block, so touchSize, eventSize, id, state, x, y, timestamp and
             // buffer stay declared for the rest of the switch and later cases cannot reuse those
             // names.
             case QfpTzApi.QFP_CMD_FORCESENSE_SET_TOUCH_EVENT:
                 // The touch count comes from offset 4 and a second count from offset 8; the
                 // second is only logged.
                 int touchSize = reqObj.getControl();
                 int eventSize = reqObj.getSubCmd();
                 Log.d(TAG, "QFP_CMD_FORCESENSE_SET_TOUCH_EVENT: " + touchSize + " " + eventSize);
                 int id, state, x, y;
                 long timestamp;
                 ByteBuffer buffer = reqObj.getReqBuffer();
                 // Records start at byte 12. getReqBuffer has just rewound this shared buffer, so
                 // the relative reads below start exactly there.
                 buffer.position(12);
                 // Each record is 24 bytes: id, state, x, y as ints and a long timestamp. Two
                 // touches need a 60-byte request, and a shorter one throws
                 // BufferUnderflowException.
                 for (int i = 0;i<touchSize;i++) {
                     id = buffer.getInt();
                     state = buffer.getInt();
                     x = buffer.getInt();
                     y = buffer.getInt();
                     timestamp = buffer.getLong();
                     // State 0 removes the touch; any other value adds or replaces it. If one id
                     // appears twice in a packet, the last record wins.
                     if (state == 0) {
                         if (touches.containsKey(id)) {
                             touches.remove(id);
                         }
                     } else {
                         touches.put(id, new ForceSenseTouchEvent(id, state, x, y, timestamp));
                     }
                 }
                 // The finger count is the number of distinct ids held down, not the touch count
                 // sent in this request.
                 mNumFingers = touches.size();
                 Log.d(TAG, "Update num fingers " + mNumFingers);
                 rspBuffer = ByteBuffer.allocate(4);
                 rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                 rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                 break;

             // stylusMode turns true at once, while the success status follows 1 second later.
             case QfpTzApi.QFP_CMD_STYLUS_INIT: {
                Log.d(TAG, "QFP_CMD_STYLUS_INIT");
                stylusMode = true;
                final ByteBuffer onStatusExt = ByteBuffer.allocate(8);
                onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_INIT);
                onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                // The status buffer is built before scheduling and captured by the task, so the
                // task sends exactly those 8 bytes.
                executorService.schedule(new Runnable() {
                    public void run() {
                        if (mClientCallback != null) {
                            try {
                                mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000, TimeUnit.MILLISECONDS);
                rspBuffer = ByteBuffer.allocate(4);
                rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
             }
             // With stylus mode on, a DRAW_INIT status goes out after 1 second and coordinate
             // packets start after 5 seconds. Both run on the single executor thread, so the init
             // status always arrives first.
             case QfpTzApi.QFP_CMD_STYLUS_DRAW: {
                Log.d(TAG, "QFP_CMD_STYLUS_DRAW");
                if (stylusMode) {
                    //send back the draw start status
                    executorService.schedule(new Runnable() {
                        public void run() {
                            if (mClientCallback != null) {
                                try {
                                    ByteBuffer onStatusExt = ByteBuffer.allocate(12);
                                    onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                                    onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_DRAW);
                                    onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                                    onStatusExt.putInt(StylusDrawStages.QFP_STYLUS_ACTION_DRAW_INIT);
                                    mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 1000, TimeUnit.MILLISECONDS);

                    //send finger position
                    final int[][] coordinates = getTestCoordinates();
                    // Resetting the index makes every draw replay the path from the beginning.
                    indexCoordinates = 0;
                    // Sends two points every 10 ms. The task does not stop itself; after the
                    // points run out it keeps sending the end packet until stylus deinit or cancel
                    // stops it, and it replaces scheduledFuture.
                    scheduledFuture = executorService.scheduleAtFixedRate(() -> {
                        if (mClientCallback != null) {
                            try {
                                ByteBuffer onStatusExt = null;
                                // A pair is sent only while both entries exist. At index 4 with at
                                // least 6 entries, it sends entries 4 and 5 and moves to 6; with
                                // an odd count, the final entry is never sent.
                                if (indexCoordinates + 1 < coordinates.length) {
                                    Log.d(TAG, String.format("Simulate coordinates (%d %d) & (%d %d)",
                                        coordinates[indexCoordinates][0],
                                        coordinates[indexCoordinates][1],
                                        coordinates[indexCoordinates + 1][0],
                                        coordinates[indexCoordinates + 1][1]));
                                    // Nine ints: command, success, GET_XY, point count 2, point
                                    // size 8, then x and y of both points.
                                    onStatusExt = ByteBuffer.allocate(36);
                                    onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                                    onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_DRAW);
                                    onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                                    onStatusExt.putInt(StylusDrawStages.QFP_STYLUS_ACTION_GET_XY);
                                    onStatusExt.putInt(2); //num of coordinate
                                    onStatusExt.putInt(8); //coordinate size
                                    onStatusExt.putInt(coordinates[indexCoordinates][0]);
                                    onStatusExt.putInt(coordinates[indexCoordinates][1]);
                                    onStatusExt.putInt(coordinates[indexCoordinates + 1][0]);
                                    onStatusExt.putInt(coordinates[indexCoordinates + 1][1]);
                                    indexCoordinates += 2;
                                } else {
                                    //All the coordinates are sent
                                    Log.d(TAG, "Ending draw by sending (-1, -1)");
                                    // Seven ints with one point of (-1, -1), the same shape as the
                                    // pair packet but with one coordinate.
                                    onStatusExt = ByteBuffer.allocate(28);
                                    onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                                    onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_DRAW);
                                    onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                                    onStatusExt.putInt(StylusDrawStages.QFP_STYLUS_ACTION_GET_XY);
                                    onStatusExt.putInt(1); //num of coordinate
                                    onStatusExt.putInt(8); //coordinate size
                                    onStatusExt.putInt(-1);
                                    onStatusExt.putInt(-1);
                                }
                                mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 5000, 10, TimeUnit.MILLISECONDS);
                } else {
                    // Without init, an error status with the DRAW_INIT stage is sent after 50 ms.
                    final ByteBuffer onStatusExt = ByteBuffer.allocate(12);
                    onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                    onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_DRAW);
                    onStatusExt.putInt(StatusCode.QFP_ERR_NOT_INITIALIZED.code());
                    onStatusExt.putInt(StylusDrawStages.QFP_STYLUS_ACTION_DRAW_INIT);
                    executorService.schedule(new Runnable() {
                        public void run() {
                            if (mClientCallback != null) {
                                try {
                                    mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 50, TimeUnit.MILLISECONDS);
                    // This break leaves the switch with rspBuffer still null, so processRequest
                    // logs an error and returns null instead of a status.
                    break;
                }
                rspBuffer = ByteBuffer.allocate(4);
                rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
             }
             // With stylus mode on, an 8-byte success status follows after 5 seconds. Without it,
             // a 12-byte not-initialized status follows after 1 second and the request itself
             // returns null.
             case QfpTzApi.QFP_CMD_STYLUS_SBGE: {
                 Log.d(TAG, "QFP_CMD_STYLUS_FORCE_SBGE");
                 if (stylusMode) {
                     executorService.schedule(new Runnable() {
                         public void run() {
                             if (mClientCallback != null) {
                                 try {
                                     final ByteBuffer onStatusExt = ByteBuffer.allocate(8);
                                     onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                                     onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_SBGE);
                                     onStatusExt.putInt(StatusCode.QFP_SUCCESS.code());
                                     mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                    }, 5000, TimeUnit.MILLISECONDS);
                } else {
                    final ByteBuffer onStatusExt = ByteBuffer.allocate(12);
                    onStatusExt.order(ByteOrder.LITTLE_ENDIAN);
                    onStatusExt.putInt(QfpTzApi.QFP_CMD_STYLUS_SBGE);
                    onStatusExt.putInt(StatusCode.QFP_ERR_NOT_INITIALIZED.code());
                    onStatusExt.putInt(0);
                    executorService.schedule(new Runnable() {
                        public void run() {
                            if (mClientCallback != null) {
                                try {
                                    mClientCallback.onStatus(QfpInfoStatus.QFP_STYLUS_RSP, ByteBufferUtils.toArrayList(onStatusExt));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 1000, TimeUnit.MILLISECONDS);
                    // As in draw, breaking here leaves rspBuffer null, so the caller gets null.
                    break;
                }
                rspBuffer = ByteBuffer.allocate(4);
                rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
             }
             // Clears the stylus flag so later draw and SBGE calls report not-initialized.
             case QfpTzApi.QFP_CMD_STYLUS_DEINIT: {
                Log.d(TAG, "QFP_CMD_STYLUS_DEINIT");
                stylusMode = false;
                // Cancels whatever periodic task is held last, which may be a capture or scan
                // started after the draw. Pending one-shot statuses still run.
                if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
                    Log.d(TAG, "cancel the last scheduled future");
                    scheduledFuture.cancel(true);
                }
                rspBuffer = ByteBuffer.allocate(4);
                rspBuffer.order(ByteOrder.LITTLE_ENDIAN);
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
             }
             // Unknown commands leave rspBuffer null, which produces a null return below.
             default:
                Log.d(TAG, String.format("Cmd %d not implemented yet in MockDaemon", cmd));
                break;
        }
        // Null covers every command path that set no reply: unknown commands and stylus calls made
        // before init. The log text names calib and test whichever command it was.
        if(null == rspBuffer) {
            Log.e(TAG, "null response from calib and test");
            return null;
        } else {
            return ByteBufferUtils.toArrayList(rspBuffer);
        }
    }

    /**
     * Replies default to one little-endian status int in a 4-byte buffer. Only READ_VERSION
     * replaces that buffer. Scan and dump start periodic debug data; force BGE and BGE update send
     * one delayed execution update.
     */
    private ByteBuffer handleCalibTest(int control, int subCmd, ByteBuffer reqBytes) {
        Log.d(TAG, "handleCalibAndTest");
        ByteBuffer rspBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        switch(control) {
            case CalibTestControlIds.QFP_READ_VERSION: {
                // Each string is written with the platform default charset. These ASCII names take
                // 14 bytes, which leaves the rest of each 256-byte slot zero.
                int QFP_VENDOR_VERSION_MAX_LEN = 256;
                String MOCK_QFP_VERSION = "MockQfpVersion";
                String MOCK_SGK_VERSION = "MockSgkVersion";
                String MOCK_OEM_VERSION = "MockOemVersion";
                // version response handling
                rspBuffer = ByteBuffer.allocate(QFP_VENDOR_VERSION_MAX_LEN * 3 + 4);
                // The layout is a status at offset 0, then the three version strings at offsets 4,
                // 260 and 516, in a 772-byte buffer that keeps big-endian order. Unused bytes stay
                // zero.
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                rspBuffer.put(MOCK_QFP_VERSION.getBytes());
                rspBuffer.position(QFP_VENDOR_VERSION_MAX_LEN + 4);
                rspBuffer.put(MOCK_SGK_VERSION.getBytes());
                rspBuffer.position(QFP_VENDOR_VERSION_MAX_LEN * 2 + 4);
                rspBuffer.put(MOCK_OEM_VERSION.getBytes());
                break;
            }

            // Exclusive: it fails while any other activity holds currentState. Once started, it
            // sends the full debug payload every 500 ms and stays busy until cancel or BGE disable
            // resets the state.
            case CalibTestControlIds.QFP_USFD_DL_SCAN: {
                Log.d(TAG, "DBG_CMD_QFP_USFD_DL_SCAN");
                //check if other activities are going on
                if (currentState != State.IDLE) {
                    Log.d(TAG, "MockDaemon Occupied: " + currentState);

                    rspBuffer.putInt(StatusCode.QFP_FAILURE.code());
                    break;
                } else {
                    currentState = State.USFD_DL_SCAN;
                    // The status goes to mClientCallback, not to any callback in the request, so
                    // nothing is received unless retrieveDebugData was called.
                    scheduledFuture = executorService.scheduleAtFixedRate(() -> {
                        try {
                            if (mClientCallback != null) {
                                mClientCallback.onStatus(QfpInfoStatus.QFP_CALIBTEST_RSP, buildDebugOnStatusExt(control));
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException: " + e.toString());
                        }
                    }, 500, 500, TimeUnit.MILLISECONDS);
                    rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                    break;
                }
            }

            // Same flow as the scan, with its own state value, so the two cannot run together.
            case CalibTestControlIds.QFP_USFD_DUMP_BASIS: {
                Log.d(TAG, "DBG_CMD_QFP_USFD_DUMP_BASIS");
                if (currentState != State.IDLE) {
                    Log.d(TAG, "MockDaemon Occupied: " + currentState);

                    rspBuffer.putInt(StatusCode.QFP_FAILURE.code());
                    break;
                } else {
                    currentState = State.USFD_DUMP_BASIS;
                    scheduledFuture = executorService.scheduleAtFixedRate(() -> {
                        try {
                            if (mClientCallback != null) {
                                mClientCallback.onStatus(QfpInfoStatus.QFP_CALIBTEST_RSP, buildDebugOnStatusExt(control));
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException: " + e.toString());
                        }
                    }, 500, 500, TimeUnit.MILLISECONDS);
                    rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                    break;
                }
            }

            // Does not claim currentState. It only reports, 500 ms later, the same status it
            // returns now.
            case CalibTestControlIds.QFP_USFD_DL_FORCE_BGE: {
                Log.d(TAG, "DBG_CMD_QFP_USFD_DL_FORCE_BGE");
                if (currentState != State.IDLE) {
                    Log.d(TAG, "MockDaemon Occupied: " + currentState);

                    // A failure here is reported twice, once in the returned status and once in
                    // the delayed update.
                    sendDebugExecutionUpdate(control, StatusCode.QFP_FAILURE.code());
                    rspBuffer.putInt(StatusCode.QFP_FAILURE.code());
                    break;
                } else {
                    sendDebugExecutionUpdate(control, StatusCode.QFP_SUCCESS.code());
                    rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                    break;
                }
            }

            case CalibTestControlIds.QFP_USFD_BGE_WOF_UPDATE: { // subcmd 0 cancels, any other starts
                Log.d(TAG, "DBG_CMD_QFP_USFD_BGE_WOF_UPDATE, subcmd " + subCmd);
                // The disable path calls cancel, which stops the last periodic task and sets IDLE
                // even if a scan or dump owned the state. A RemoteException from these steps is
                // logged and success is still returned.
                if (subCmd == DebugBgeSubControl.BGE_WOF_UPDATE_DISABLE) {
                    try {
                        //cancel the last action called
                        cancel();
                        currentState = State.IDLE;
                        sendDebugExecutionUpdate(control, StatusCode.QFP_SUCCESS.code());
                    } catch (RemoteException e) {
                        Log.e(TAG, "Remote Exception: " + e.toString());
                    }
                } else {
                    // Enabling requires IDLE. It then holds USFD_BGE_UPDATE without starting any
                    // periodic task, until disable or cancel.
                    if (currentState != State.IDLE) {
                        Log.d(TAG, "MockDaemon Occupied: " + currentState);

                        rspBuffer.putInt(StatusCode.QFP_FAILURE.code());
                        break;
                    }
                    currentState = State.USFD_BGE_UPDATE;
                    sendDebugExecutionUpdate(control, StatusCode.QFP_SUCCESS.code());
                }
                rspBuffer.putInt(StatusCode.QFP_SUCCESS.code());
                break;
            }

            // Any other control returns the unknown-command status with no callback.
            default: {
                Log.e(TAG, "Underfined Operation " + control);
                rspBuffer.putInt(StatusCode.QFP_ERR_UNKNOWN_COMMAND.code());
                break;
            }
        }
        return rspBuffer;
    }

    /**
     * The header is control, success and 51200, followed by the 51200 random bytes, so each tick
     * sends 51212 bytes with the same content.
     */
    private ArrayList<Byte> buildDebugOnStatusExt(int control) {
        ArrayList<Byte> payload = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(control);
        buf.putInt(StatusCode.QFP_SUCCESS.code());
        buf.putInt(DUMMY_SIZE);
        payload.addAll(ByteBufferUtils.toArrayList(buf));
        payload.addAll(dummyPayload);
        return payload;
    }

    /**
     * One 12-byte status (control, status, 0) sent once after 500 ms. It is not stored, so cancel
     * cannot stop it.
     */
    private void sendDebugExecutionUpdate(int control, int status) {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(control);
        buf.putInt(status);
        buf.putInt(0);
        executorService.schedule(()->{
            try {
                if (mClientCallback != null) {
                    mClientCallback.onStatus(QfpInfoStatus.QFP_CALIBTEST_RSP, ByteBufferUtils.toArrayList(buf));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException onStatus in IQtiExtendedFingerprintCallback");
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    public FieldMfgFormat getMfgValue(short id) throws RemoteException {
        return null;
    }

    /**
     * The only place the shared callback is set. A later call replaces it, tasks already scheduled
     * deliver to the new one, and passing null silences them.
     */
    @Override
    public int retrieveDebugData(IQtiExtendedFingerprintCallback callback) throws RemoteException {
        Log.d(TAG, "retrieveDebugData");
        mClientCallback = callback;
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public int pauseEnrollment() throws RemoteException {
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public int resumeEnrollment() throws RemoteException {
        return StatusCode.QFP_SUCCESS.code();
    }

    /**
     * A null key is ignored. A null value is stored as a mapping, which HashMap permits.
     */
    @Override
    public void setConfigValue(String key, String value) throws RemoteException {
        if (key == null) {
            return;
        }

        configPairs.put(key, value);
    }

    @Override
    public String getConfigValue(String key) throws RemoteException {
        // Returns null both for a missing key and for a key stored with a null value.
        if (!configPairs.containsKey(key)) {
            return null;
        }

        return configPairs.get(key);
    }

    @Override
    public int enableFingerDetect() throws RemoteException {
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public int disableFingerDetect() throws RemoteException {
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public int skipFingerDetect() throws RemoteException {
        return StatusCode.QFP_SUCCESS.code();
    }

    @Override
    public ArrayList<String> interfaceChain() throws RemoteException {
        return null;
    }

    @Override
    public void debug(NativeHandle hidl_handle, ArrayList<String> hidl_string) throws RemoteException {

    }

    @Override
    public String interfaceDescriptor() throws RemoteException {
        return null;
    }

    @Override
    public ArrayList<byte[]> getHashChain() throws RemoteException {
        return null;
    }

    @Override
    public void setHALInstrumentation() throws RemoteException {

    }

    /**
     * Records the recipient and cookie, always returns false, and nothing in this class invokes
     * the recipients.
     */
    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient deathRecipient, long cookie) throws RemoteException {
        Log.d(TAG, "linkToDeath");
        deathRecipients.put(deathRecipient, cookie);
        return false;
    }

    @Override
    public void ping() throws RemoteException {

    }

    @Override
    public DebugInfo getDebugInfo() throws RemoteException {
        return null;
    }

    @Override
    public void notifySyspropsChanged() throws RemoteException {

    }

    @Override
    public boolean unlinkToDeath(IHwBinder.DeathRecipient deathRecipient) throws RemoteException {
        // Unlike linking, unlinking an unknown recipient throws NoSuchElementException rather than
        // returning false.
        if (!deathRecipients.containsKey(deathRecipient)) {
            throw new NoSuchElementException("Death link does not exist");
        }

        deathRecipients.remove(deathRecipient);
        return false;
    }

    /**
     * The array literal creates a new array on each call. It holds two (-1, -1) entries, one
     * mid-path and one at the end, and those are sent like any other point.
     */
    private int[][] getTestCoordinates() {
        int[][] coordinates = {{293, 488}, {284, 477}, {277, 468}, {269, 458}, {261, 447}, {254, 436}, {247, 422}, {242, 410}, {237, 396}, {232, 383}, {228, 365}, {225, 348}, {229, 323}, {226, 303}, {226, 282}, {227, 259}, {231, 241}, {235, 225}, {238, 216}, {243, 206}, {250, 195}, {257, 183}, {265, 172}, {274, 162}, {285, 151}, {296, 141}, {310, 130}, {325, 120}, {340, 111}, {356, 103}, {371, 97}, {387, 93}, {403, 89}, {419, 87}, {434, 87}, {449, 87}, {460, 88}, {472, 89}, {489, 93}, {502, 98}, {515, 103}, {531, 109}, {546, 117}, {559, 125}, {572, 134}, {584, 143}, {598, 152}, {610, 162}, {621, 173}, {631, 183}, {640, 193}, {648, 204}, {656, 215}, {663, 227}, {670, 240}, {674, 254}, {677, 266}, {678, 280}, {679, 293}, {678, 310}, {674, 328}, {665, 346}, {656, 362}, {646, 378}, {635, 393}, {625, 406}, {613, 416}, {600, 427}, {589, 435}, {576, 443}, {564, 450}, {556, 454}, {541, 460}, {525, 466}, {508, 473}, {490, 479}, {471, 485}, {454, 490}, {436, 495}, {418, 500}, {401, 503}, {386, 505}, {372, 506}, {356, 507}, {343, 507}, {331, 506}, {321, 502}, {312, 499}, {302, 493}, {291, 485}, {282, 477}, {274, 469}, {267, 461}, {261, 453}, {256, 446}, {253, 441}, {250, 437}, {248, 434}, {247, 433}, {247, 433}, {247, 433}, {-1, -1}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {260, 475}, {277, 449}, {292, 430}, {307, 411}, {325, 392}, {341, 377}, {357, 365}, {372, 356}, {382, 349}, {394, 345}, {405, 343}, {416, 342}, {422, 342}, {429, 342}, {439, 345}, {451, 349}, {464, 353}, {478, 359}, {493, 366}, {504, 375}, {518, 384}, {537, 396}, {554, 408}, {571, 420}, {588, 429}, {603, 438}, {620, 446}, {636, 453}, {652, 458}, {668, 463}, {683, 467}, {698, 470}, {711, 472}, {721, 474}, {731, 475}, {739, 476}, {741, 476}, {745, 476}, {749, 476}, {753, 476}, {756, 476}, {759, 476}, {760, 476}, {761, 476}, {763, 476}, {765, 476}, {765, 476}, {765, 476}, {765, 476}, {-1, -1}};
        return coordinates;
    }

    // ------------------------------------------------
    // All class definitions are placed here
    // ------------------------------------------------
    public enum State {
      /**
       * The only state from which the exclusive scan, dump, BGE-update and force-sense activities
       * may start.
       */
      IDLE,
      USFD_DL_SCAN,
      USFD_DUMP_BASIS,
      USFD_BGE_UPDATE,
      QFP_STYLUS,
      QFP_FORCE_SENSE,
      QFP_FORCE_SENSE_CAL
    }

    /**
     * Wraps one request as a little-endian buffer. It reads the command id on construction and
     * offers absolute reads of the control and sub-command ints.
     */
    static class RequestPacket {
        public int cmd;
        private final ByteBuffer reqBuffer;

        /**
         * The buffer is exactly the request's size. A null element in the list would fail on
         * unboxing while it is copied.
         */
        public RequestPacket(ArrayList<Byte> listBytes) {
            reqBuffer = ByteBuffer.allocate(listBytes.size());
            reqBuffer.order(ByteOrder.LITTLE_ENDIAN);
            for(Byte item: listBytes)
                reqBuffer.put(item);
            // The puts leave the position at the end, so the rewind is needed before reading the
            // command int from offset 0.
            reqBuffer.rewind();
            cmd = reqBuffer.getInt();
        }

        /**
         * Returns the one shared buffer, rewound to 0. Absolute reads are unaffected, but a caller
         * that moves the position, as touch events do, changes it for any later relative reads.
         */
        public ByteBuffer getReqBuffer() {
            reqBuffer.rewind();
            return reqBuffer;
        }

        /**
         * Absolute read at offset 4. A request of 4 to 7 bytes throws IndexOutOfBoundsException
         * inside, which is mapped to control 0.
         */
        public int getControl() {
            int control;
            try {
                control = reqBuffer.getInt(4);
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                control = 0;
                Log.d(TAG, "no control is contained");
            }
            return control;
        }
        /**
         * Same as getControl but at offset 8, so a request shorter than 12 bytes yields
         * sub-command 0.
         */
        public int getSubCmd() {
            int subCmd;
            try {
                subCmd = reqBuffer.getInt(8);
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                subCmd = 0;
                Log.d(TAG, "no subcmd is contained");
            }
            return subCmd;
        }
    }
}
