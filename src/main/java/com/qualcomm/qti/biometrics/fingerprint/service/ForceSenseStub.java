/*
 * Lets client processes drive force sensing and its calibration through the fingerprint service's
 * request handler, and turns the daemon's binary replies back into listener callbacks. Each client
 * is keyed by its calling pid: registerListener stores the listener and a death recipient in two
 * concurrent maps, and gives the handler a ForceSenseExtendedCallback bound to that pid. Every
 * command method builds a ForceSenseRequest, passes it to the handler, and reports a synchronous
 * rejection as onStatus to the caller's listener. Asynchronous replies arrive in
 * ForceSenseExtendedCallback.onStatus, which parses the extension bytes into sensed data sets and
 * a (status, detail) pair computed by ForceSenseStatus. registerListener must come first, or
 * failures and results have no listener to reach.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * Binder stub that serves the IForceSense calls. State is shared only through the two pid-keyed
 * maps, which the binder threads and the daemon callback both read.
 */
public class ForceSenseStub extends IForceSense.Stub {

    public static final String TAG = "qfp-service.ForceSenseStub";

    /**
     * Daemon status codes, compared against the status word of a force-sense reply and against the
     * error in onError.
     */
    public static final int QFP_SUCCESS = 0x00;
    public static final int QFP_CANCELLED = 0x02;

    /**
     * Reported in the extra word of a successful calibration generate or commit reply;
     * ForceSenseStatus turns it into a failure.
     */
    public static final int QFP_FS_INSUFFICIENT_DATA = -0x28;

    /**
     * Either of these two statuses makes ForceSenseStatus report (-1, -1) whatever the command.
     */
    public static final int QFP_ERR_NOT_IMPLEMENTED = -0x78;
    public static final int QFP_ERR_UNKNOWN_COMMAND = -0x6E;

    /**
     * daemonStatus value in onStatus that marks the extension bytes as a force-sense reply; any
     * other value is ignored.
     */
    public static final int QFP_FORCESENSE_RSP = -0x56;

    /**
     * Command ids, read as the first int of a force-sense reply and used to pick the parsing
     * branch and the status mapping.
     */
    public static final int QFP_CMD_SET_NON_BIOMETRICS_MODE = 0x13a;
    public static final int QFP_CMD_GET_NON_BIOMETRICS_MODE = 0x13b;
    public static final int QFP_SUBCMD_SET_NON_BIOMETRICS_NONE = 0x00;
    public static final int QFP_SUBCMD_SET_NON_BIOMETRICS_FORCESENSE = 0x02;

    public static final int QFP_CMD_GET_FORCE_DATA = 0x13c;
    /**
     * Stage ids for force data. They arrive both as the reply's subcmd (the stage just finished)
     * and as its extra (the next stage).
     */
    public static final int QFP_STAGE_GET_FORCE_DATA_INIT = 0x01;
    public static final int QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG = 0x02;
    public static final int QFP_STAGE_GET_FORCE_DATA_PROCESSING_PRE_FG = 0x03;
    public static final int QFP_STAGE_GET_FORCE_DATA_PROCESSING_FG = 0x04;
    public static final int QFP_STAGE_GET_FORCE_DATA_DEINIT = 0x05;

    public static final int QFP_CMD_GET_FORCE_DATA_CALIB = 0x13f;
    /**
     * Calibration subcommands, matched against subcmd when the command is
     * QFP_CMD_GET_FORCE_DATA_CALIB.
     */
    public static final int QFP_FORCE_SENSE_CALIB_INIT = 0x01;
    public static final int QFP_FORCE_SENSE_CALIB_PROCESS_BG = 0x02;
    public static final int QFP_FORCE_SENSE_CALIB_PROCESS_FG = 0x03;
    public static final int QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES = 0x04;
    public static final int QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES = 0x05;
    public static final int QFP_FORCE_SENSE_CALIB_DEINIT = 0x06;
    public static final int QFP_SUBCMD_GET_FORCE_DATA_CALIB_BG = 0x00;
    public static final int QFP_SUBCMD_GET_FORCE_DATA_CALIB_FG = 0x01;

    /**
     * Background-estimate and touch-event commands. Only the two BGE ids are mapped by
     * ForceSenseStatus; a reply with the touch-event id falls to its default case.
     */
    public static final int QFP_CMD_FORCESENSE_BGE = 0x197;
    public static final int QFP_CMD_FORCESENSE_DELETE_BGE = 0x198;
    public static final int QFP_CMD_FORCESENSE_SET_TOUCH_EVENT = 0x199;

    /**
     * Flag values carried in extra for the non-biometrics mode reply. Only OFF and ON get their
     * own detail; CAL_OFF and CAL_ON map to detail 10.
     */
    public static final int QFP_FORCESENSE_FLAG_OFF = 0x00;
    public static final int QFP_FORCESENSE_FLAG_ON = 0x01;
    public static final int QFP_FORCESENSE_FLAG_CAL_OFF = 0x02;
    public static final int QFP_FORCESENSE_FLAG_CAL_ON = 0x03;

    /**
     * Maps one daemon reply (cmd, subcmd, status, extra) to the pair sent to the client: status is
     * 0 on success and -1 on failure, and detail is a small code chosen per command and stage.
     * Both fields start at 0, so any path that sets neither leaves (0, 0).
     */
    private class ForceSenseStatus {
        int status;
        int detail;

        /**
         * flags holds the reply's extra word; every caller in this file passes exactly one value.
         */
        public ForceSenseStatus(int cmd, int subcmd, int status, Integer ... flags) {
            // These checks run before the command is looked at, so an unknown or unimplemented
            // command always yields (-1, -1).
            if(status == QFP_ERR_UNKNOWN_COMMAND ||
                status == QFP_ERR_NOT_IMPLEMENTED) {
                this.status = -1;
                this.detail = -1;
                return;
            }
            switch(cmd) {
                case QFP_CMD_GET_FORCE_DATA_CALIB:
                    // On failure the detail depends on the calibration step: generate gives -7,
                    // commit gives -8, and every other step gives -3.
                    if(status != QFP_SUCCESS) {
                        this.status = -1;
                        if (subcmd == QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES) {
                            this.detail = -7;
                        } else if (subcmd == QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES) {
                            this.detail = -8;
                        } else {
                            this.detail = -3;
                        }
                    } else {
                        this.status = QFP_SUCCESS;
                        if(subcmd == QFP_FORCE_SENSE_CALIB_INIT) {
                            this.detail = 6;
                        } else if (subcmd == QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES) {
                            // A successful generate can still fail on data: extra equal to -0x28
                            // turns the result into (-1, -5); any other extra gives (0, 11).
                            if(flags[0] == QFP_FS_INSUFFICIENT_DATA) {
                                this.status = -1;
                                this.detail = -5;
                            } else {
                                this.detail = 11;
                            }
                        } else if (subcmd == QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES) {
                            // Same rule for commit: insufficient data gives (-1, -6), otherwise
                            // (0, 12).
                            if(flags[0] == QFP_FS_INSUFFICIENT_DATA) {
                                this.status = -1;
                                this.detail = -6;
                            } else {
                                this.detail = 12;
                            }
                        } else if (subcmd == QFP_FORCE_SENSE_CALIB_DEINIT) {
                            this.detail = 7;
                        } else {
                            // The background and foreground processing steps, and any unrecognised
                            // subcmd, succeed with detail 10.
                            this.detail = 10;
                        }
                    }
                    break;
                case QFP_CMD_GET_FORCE_DATA:
                    switch(subcmd) {
                        case QFP_STAGE_GET_FORCE_DATA_INIT:
                            if (status == QFP_SUCCESS) {
                                this.status = QFP_SUCCESS;
                                // Detail is always 1 on a successful init; a missing or unexpected
                                // next stage is only logged.
                                if (flags == null || flags.length < 1
                                        || flags[0] != QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG) {
                                    // should not be here
                                    Log.w(TAG, "expect to have next stage info in extra");
                                }
                                this.detail = 1;
                            } else {
                                this.status = -1;
                                this.detail = 10;
                            }
                            break;
                        // Deinit reports detail 7 whether it succeeded or not; only the status
                        // tells the two apart.
                        case QFP_STAGE_GET_FORCE_DATA_DEINIT:
                            if (status == QFP_SUCCESS) {
                                this.status = QFP_SUCCESS;
                                this.detail = 7;
                            } else {
                                this.status = -1;
                                this.detail = 7;
                            }
                            break;
                        // A successful foreground stage sets a value only when the next stage is
                        // background, giving (0, 1). onStatus sends this only when the next stage
                        // differs from FG, so any other next stage, e.g. deinit (5), leaves (0,
                        // 0).
                        case QFP_STAGE_GET_FORCE_DATA_PROCESSING_FG:
                            if (status == QFP_SUCCESS) {
                                if(flags == null || flags.length < 1) {
                                    // should not be here
                                    Log.e(TAG, "should not be here as flags should contain next stage info for status update");
                                } else {
                                    int nextStage = flags[0].intValue();
                                    if(nextStage == QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG) {
                                        this.status = QFP_SUCCESS;
                                        this.detail = 1;
                                    }
                                }
                            } else {
                                this.status = -1;
                                this.detail = -3;
                            }
                            break;
                        // Background success picks its detail from the next stage: extra 4
                        // (foreground) gives detail 2, and any other value, including a missing
                        // one, gives detail 1.
                        case QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG:
                            if (status == QFP_SUCCESS) {
                                this.status = QFP_SUCCESS;
                                if(flags == null || flags.length < 1) {
                                    // should not be here
                                    Log.w(TAG, "should not be here as flags should tell next to decide about details");
                                    this.detail = 1;
                                } else {
                                    int nextStage = flags[0].intValue();
                                    this.detail = (nextStage == QFP_STAGE_GET_FORCE_DATA_PROCESSING_FG)
                                            ? 2
                                            : 1;
                                }
                            } else {
                                this.status = -1;
                                this.detail = -3;
                            }
                            break;
                        // onStatus sends a GET_FORCE_DATA reply for this stage straight here
                        // without parsing any data. Next stage 4 gives detail 2; 3 or anything
                        // else gives 3, and an unexpected value is logged.
                        case QFP_STAGE_GET_FORCE_DATA_PROCESSING_PRE_FG:
                            if(status == QFP_SUCCESS) {
                                this.status = QFP_SUCCESS;
                                if (flags == null || flags.length < 1) {
                                    // should not be here
                                    Log.w(TAG, "should not be here as flags should tell next to decide about details");
                                    // With no next stage, status is overwritten to -1, giving (-1,
                                    // 3).
                                    this.status = -1;
                                    this.detail = 3;
                                } else {
                                    int nextStage = flags[0].intValue();
                                    if(nextStage == QFP_STAGE_GET_FORCE_DATA_PROCESSING_FG) {
                                        this.detail = 2;
                                    } else if (nextStage == QFP_STAGE_GET_FORCE_DATA_PROCESSING_PRE_FG) {
                                        this.detail = 3;
                                    } else {
                                        Log.w(TAG, String.format("Unexpected stage transition from %d to %d",
                                                subcmd, nextStage));
                                        this.detail = 3;
                                    }
                                }
                            } else {
                                this.status = -1;
                                this.detail = -3;
                            }
                            break;
                    };
                    break;
                // A null or empty flags array returns before either field is set, leaving (0, 0).
                case QFP_CMD_SET_NON_BIOMETRICS_MODE:
                    if(flags == null) {
                        Log.e(TAG, "null flags");
                        return;
                    }
                    if(flags.length < 1) {
                        Log.e(TAG, "empty flags");
                        return;
                    }
                    if(status == QFP_SUCCESS) {
                        this.status = QFP_SUCCESS;
                        // On success the flag picks the detail: ON (1) gives 6, OFF (0) gives 7,
                        // and any other flag gives 10. Any failure gives (-1, -2).
                        if (flags[0].intValue() == QFP_FORCESENSE_FLAG_ON) {
                            this.detail = 6;
                        } else if (flags[0].intValue() == QFP_FORCESENSE_FLAG_OFF) {
                            this.detail = 7;
                        } else {
                             this.detail = 10;
                        }
                    } else {
                        this.status = -1;
                        this.detail = -2;
                    }
                    break;
                // Both BGE commands keep the same detail on success and failure (8 for BGE, 9 for
                // delete), so only status shows the result.
                case QFP_CMD_FORCESENSE_BGE:
                    if (status == QFP_SUCCESS) {
                        this.status = QFP_SUCCESS;
                        this.detail = 8;
                    } else {
                        this.status = -1;
                        this.detail = 8;
                    }
                    break;
                case QFP_CMD_FORCESENSE_DELETE_BGE:
                    if (status == QFP_SUCCESS) {
                        this.status = QFP_SUCCESS;
                        this.detail = 9;
                    } else {
                        this.status = -1;
                        this.detail = 9;
                    }
                    break;
                // An unmapped command leaves (0, 0) and logs the id.
                default:
                    Log.e(TAG, "Unexpected response cmd: "+cmd);
                    break;
            };
        }
    }

    /**
     * Listener per calling pid. deathRecipients holds the matching death recipient under the same
     * key, and the two maps are updated together on register, unregister and client death.
     */
    private final Map<Integer, IForceSenseListener> clientCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, ClientDeathRecipient> deathRecipients
            = new ConcurrentHashMap<Integer, ClientDeathRecipient>();

    /**
     * Returns the handler's result code, or QFP_FAILURE for a null listener. A second call from
     * the same pid replaces the earlier listener instead of adding one.
     */
    public int registerListener(IForceSenseListener listener) throws RemoteException {
        Log.d(TAG, "registerListener, client: " + getCallingPid());
        if (listener == null) {
            Log.e(TAG, "null IForceSenseListener");
            return StatusCode.QFP_FAILURE.code();
        }

        int callingid = this.getCallingPid();
        // The old listener's death link is removed first, so the death of the replaced binder
        // cannot later remove the new registration for this pid.
        if (clientCallbacks.get(callingid) != null) {
            clientCallbacks.get(callingid).asBinder().unlinkToDeath(deathRecipients.get(callingid), 0);
            clientCallbacks.remove(callingid);
        }
        clientCallbacks.put(callingid, listener);

        // The death recipient captures the pid, so binderDied can cancel that client's requests
        // and clear both map entries.
        ClientDeathRecipient deathCb = new ClientDeathRecipient(callingid);
        listener.asBinder().linkToDeath(deathCb, 0);
        deathRecipients.put(deathCb.client, deathCb);

        // The request carries both the client listener and a daemon-side callback bound to this
        // pid; replies for this client reach ForceSenseExtendedCallback.onStatus through it.
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_REGISTER, Request.REQ_TYPE_I);
        req.setClientCallback(listener);
        req.setDaemonCallback(new ForceSenseExtendedCallback(callingid));

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * Only a synchronous rejection is reported here, as onStatus(-1, 10), and only if this pid has
     * a listener. Stage progress and data arrive later through the extended callback.
     */
    public void startForcesense() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_START_FORCESENSE, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "init failed with result: " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Same pattern as startForcesense: a rejected request gives onStatus(-1, 10).
     */
    public void startForcesenseCal() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_START_FORCESENSE_CAL, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startForcesenseCal failed with result: " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Uses REQ_TYPE_I like the other stop requests, while the start and calibration step requests
     * use REQ_TYPE_II. A rejection reports (-1, 10).
     */
    public void stopForcesenseCal() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_STOP_FORCESENSE_CAL, Request.REQ_TYPE_I);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "stop forcesense cal failed " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Asks the daemon to generate a calibration result. The outcome, including the
     * insufficient-data case, comes back through ForceSenseStatus as detail 11 or -5.
     */
    public void startCalGenerate() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_CALIBRATION_GENERATE, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startCalGenerate failed with result: " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Asks the daemon to commit the calibration result; the asynchronous outcome maps to detail 12
     * or -6, and a synchronous rejection to (-1, 10).
     */
    public void startCalCommit() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_CALIBRATION_COMMIT, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startCalCommit failed with result: " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Rejection reports (-1, 10), the same as the other calibration steps.
     */
    public void startCalClearCache() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_CALIBRATION_CLEAR, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startCalClearCache failed with result: " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * Rejection reports (-1, 10) to the caller's listener.
     */
    public void stopForcesense() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_STOP_FORCESENSE, Request.REQ_TYPE_I);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "stop forcesense failed " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * The asynchronous reply maps to detail 8; a synchronous rejection reports (-1, 10).
     */
    public void forceSenseBge() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_BGE, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "forceSenseBge failed " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * The asynchronous reply maps to detail 9; a synchronous rejection reports (-1, 10).
     */
    public void forceSenseDeleteBge() throws RemoteException {
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_DELETE_BGE, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "forceSenseDeleteBge failed " + rsp);
            if (cb != null) {
                cb.onStatus(-1, 10);
            }
        }
    }

    /**
     * The unregister request goes to the handler even when this pid has no listener. The map entry
     * is removed only while it still holds the listener read here.
     */
    public void unregisterListener() throws RemoteException {
        Log.v(TAG, "unregisterListener, client: " + getCallingPid());
        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (cb != null) {
            cb.asBinder().unlinkToDeath(deathRecipients.get(getCallingPid()), 0);
            deathRecipients.remove(getCallingPid());
            clientCallbacks.remove(getCallingPid(), cb);
        }
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_UNREGISTER, Request.REQ_TYPE_I);
        FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * A null list returns without a request or callback. A rejected request reports (-1, -4),
     * which the other methods do not use.
     */
    public void setTouchEvent(List<ForceSenseTouchEvent> evts) throws RemoteException {
        if (evts == null) {
            Log.w(TAG, "setTouchEvent, null events");
            return;
        }
        Log.d(TAG, "setTouchEvent: " + evts.toString());
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_SET_TOUCH_EVENTS, Request.REQ_TYPE_I);
        req.setTouchEvents(evts);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "setTouchEvent failed");
            if (cb != null) {
                cb.onStatus(-1, -4);
            }
        }
    }

    /**
     * The three values are stored on the request unchanged. A rejection reports (-1, 1), where the
     * other start methods use detail 10.
     */
    public void startCalBG(int duration, int weight, int location) throws RemoteException {
        Log.d(TAG, String.format("startCalBG with duration %d weight %d location %d",
                duration, weight, location));
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_CALIBRATION_BG, Request.REQ_TYPE_II);
        req.setCalibrationConfigs(duration, weight, location);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startCalBG failed");
            if (cb != null) {
                cb.onStatus(-1, 1);
            }
        }
    }

    /**
     * Same as startCalBG except the request kind and the rejection detail, which is 2.
     */
    public void startCalFG(int duration, int weight, int location) throws RemoteException {
        Log.d(TAG, String.format("startCalFG with duration %d weight %d location %d",
                duration, weight, location));
        ForceSenseRequest req = new ForceSenseRequest(getCallingPid(), Request.REQ_FORCESENSE_CALIBRATION_FG, Request.REQ_TYPE_II);
        req.setCalibrationConfigs(duration, weight, location);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);

        IForceSenseListener cb = clientCallbacks.get(getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "startCalFG failed");
            if (cb != null) {
                cb.onStatus(-1, 2);
            }
        }
    }

    /**
     * Called from binderDied for the client's pid. It expects both map entries to exist and
     * removes them after dropping the death link.
     */
    private void unregisterForceSenseCallbackByClient(int client) {
        Log.v(TAG,"unregisterForceSenseCallbackByClient, client: " + client);
        clientCallbacks.get(client).asBinder().unlinkToDeath(deathRecipients.get(client), 0);
        clientCallbacks.remove(client);
        deathRecipients.remove(client);
    }


    /**
     * Daemon-side callback created per registration and bound to one pid. It looks the listener up
     * on every call, so once the pid is unregistered its replies are dropped silently.
     */
    class ForceSenseExtendedCallback extends IQtiExtendedFingerprintCallback.Stub {

        public int clientId;
        public ForceSenseExtendedCallback(int client) {
            clientId = client;
        }

        @Override
        public void onEnroll(String path, int fid, int remaining) throws RemoteException {
        }

        @Override
        public void onEnumerate(String path, int fid, int remaining) throws RemoteException {
        }

        /**
         * Only QFP_CANCELLED reaches the client, as onStatus(-2, 10); other errors are just
         * logged.
         */
        @Override
        public void onError(int error) throws RemoteException {
            Log.d(TAG, "ExtendedFingerprintCallback.onError: " + error);
            IForceSenseListener iForceSenseListener = clientCallbacks.get(clientId);

            if (iForceSenseListener == null) {
                Log.v(TAG, "No iForceSenseListener registered");
                return;
            }

            if (error == QFP_CANCELLED) {
                iForceSenseListener.onStatus(-2, 10);
            }
        }

        @Override
        public void onRemove(String path, int fid) throws RemoteException {
        }

        @Override
        public void onRemoveUser(String group) throws RemoteException {
        }

        @Override
        public void onMatch(int fid, String path, long gid, ArrayList<Byte> token,
                ArrayList<Byte> extension) throws RemoteException {
        }

        /**
         * Decodes force-sense replies. The extension starts with four ints: command id, status,
         * subcmd, and an extra word that holds the next stage or a flag, and data replies then
         * carry a data block.
         */
        @Override
        public void onStatus(int daemonStatus, ArrayList<Byte> extension) throws RemoteException {
            Log.d(TAG, "ExtendedFingerprintCallback.onStatus: " + daemonStatus);
            Log.d(TAG, "extension: " + extension.toString());
            IForceSenseListener iForceSenseListener = clientCallbacks.get(clientId);

            if (iForceSenseListener == null) {
                Log.v(TAG, "No iForceSenseListener registered");
                return;
            }

            if (daemonStatus == QFP_FORCESENSE_RSP) {
                // The buffer wraps the extension bytes; every read below advances its position, so
                // the header must be read before the data block.
                ByteBuffer buf = ByteBufferUtils.toByteBuffer(extension);
                int cmdId = 0, status = 0, subcmd = 0, extra = 0;
                // If the extension is short, the header fields read before the underflow keep
                // their values and the rest stay 0. Processing continues, so an 8-byte extension
                // is handled as subcmd 0 and extra 0.
                try {
                    cmdId = buf.getInt();
                    status = buf.getInt();
                    subcmd = buf.getInt();
                    extra = buf.getInt();
                } catch (BufferUnderflowException e) {
                    Log.w(TAG, "BufferUnderflowException in onStatus");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, String.format(
                        "ForceSense onStatus cmd %d status %d subcmd %d extra %d",
                        cmdId, status, subcmd, extra));

                if (iForceSenseListener == null) {
                    return;
                }

                // Successful FG or BG force-data stages carry measurement sets. Other
                // GET_FORCE_DATA stages and failures go to the final else branch.
                if(cmdId == QFP_CMD_GET_FORCE_DATA &&
                        (subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_FG
                        || subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG )
                        && status == QFP_SUCCESS
                ) {
                    // For data replies extra names the stage that follows; it is compared with
                    // subcmd below to tell whether more samples are coming.
                    int nextStage = extra;
                    int numSets = buf.getInt();
                    int numForces = buf.getInt();
                    int numTemps = buf.getInt();
                    int setSize = buf.getInt();
                    // Each set is four ints (image id, absolute force, x, y), then numForces ints,
                    // then numTemps doubles. For example, 8 forces and 2 temperatures need 16 + 32
                    // + 16 = 64 bytes. A mismatch drops the whole reply without any listener
                    // callback.
                    if(setSize != (numForces*Integer.BYTES + 4*Integer.BYTES + numTemps*Double.BYTES)) {
                        Log.e(TAG, "Cannot parse packet as size unexpected: " + setSize);
                        return;
                    }

                    List<ForceSenseData> forcesenseDataList = new ArrayList<ForceSenseData>();
                    // Sets are read back to back in buffer order, with each set's forces and then
                    // its temperatures appended in the order they arrive.
                    for (int n=0; n<numSets; n++) {
                        int imageId = buf.getInt();
                        int absForce = buf.getInt();
                        int x = buf.getInt();
                        int y = buf.getInt();

                        // The finished stage decides the type: BG stage data is marked
                        // FORCE_TYPE_BG, and FG stage data FORCE_TYPE_FG.
                        ForceSenseData forceSenseData = new ForceSenseData(
                                imageId, absForce,
                                (subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG) ? ForceSenseData.FORCE_TYPE_BG : ForceSenseData.FORCE_TYPE_FG,
                                x, y);

                        for (int f=0; f<numForces; f++) {
                            int force = buf.getInt();
                            forceSenseData.appendForce(force);
                        }

                        for (int t=0; t<numTemps; t++) {
                            Double temp = buf.getDouble();
                            forceSenseData.appendTemp(temp);
                        }
                        forcesenseDataList.add(forceSenseData);
                    }
                    // The data always goes out before any status, so the client gets the samples
                    // before it learns that the stage has ended.
                    iForceSenseListener.onSensed(forcesenseDataList);

                    // will send another callback when we finish processing all the samples
                    // if subcmd == nextStage, we continue, doing nothing,
                    // else we have all sample ready, send onStatus to client
                    if(nextStage != subcmd) {
                        // Example: an FG reply whose extra is 2 (BG) has nextStage different from
                        // subcmd, so the client gets onSensed and then onStatus(0, 1).
                        ForceSenseStatus fs_status = new ForceSenseStatus(cmdId, subcmd, status, nextStage);
                        iForceSenseListener.onStatus(fs_status.status, fs_status.detail);
                    }
                } else if(cmdId == QFP_CMD_SET_NON_BIOMETRICS_MODE
                        && subcmd == QFP_SUBCMD_SET_NON_BIOMETRICS_FORCESENSE){
                    // In a mode reply extra is the flag, and ForceSenseStatus picks detail 6, 7 or
                    // 10 from it.
                    int flag = extra;
                    Log.d(TAG, "QFP_CMD_SET_NON_BIOMETRICS_FORCESENSE with flag "+flag);
                    ForceSenseStatus fs_status = new ForceSenseStatus(cmdId, subcmd, status, flag);
                    iForceSenseListener.onStatus(fs_status.status, fs_status.detail);
                } else if(cmdId == QFP_CMD_GET_FORCE_DATA_CALIB
                        && (subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_PRE_FG
                            || subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG )
                        && status == QFP_SUCCESS) {
                    // calibration data
                    int numSets = buf.getInt();
                    // Calibration data uses the same block layout as force data, but a PRE_FG
                    // subcmd gives FORCE_TYPE_FG sets, and no status follows the onSensed call.
                    int numForces = buf.getInt();
                    int numTemps = buf.getInt();
                    int setSize = buf.getInt();
                    if(setSize != (numForces*Integer.BYTES + 4*Integer.BYTES + numTemps*Double.BYTES)) {
                        Log.e(TAG, "Cannot parse packet as size unexpected: " + setSize);
                        return;
                    }
                    List<ForceSenseData> forcesenseDataList = new ArrayList<ForceSenseData>();
                    for (int n=0; n<numSets; n++) {
                        int imageId = buf.getInt();
                        int absForce = buf.getInt();
                        int x = buf.getInt();
                        int y = buf.getInt();

                        ForceSenseData forceSenseData = new ForceSenseData(
                                imageId, absForce,
                                (subcmd == QFP_STAGE_GET_FORCE_DATA_PROCESSING_BG) ? ForceSenseData.FORCE_TYPE_BG : ForceSenseData.FORCE_TYPE_FG,
                                x, y);

                        for (int f=0; f<numForces; f++) {
                            int force = buf.getInt();
                            forceSenseData.appendForce(force);
                        }

                        for (int t=0; t<numTemps; t++) {
                            Double temp = buf.getDouble();
                            forceSenseData.appendTemp(temp);
                        }
                        forcesenseDataList.add(forceSenseData);
                    }
                    iForceSenseListener.onSensed(forcesenseDataList);
                } else {
                    // Covers everything else, such as init, deinit, PRE_FG stages, failed data
                    // stages, calibration steps and BGE replies. extra is passed as the single
                    // flag.
                    ForceSenseStatus fs_status = new ForceSenseStatus(cmdId, subcmd, status, extra);
                    iForceSenseListener.onStatus(fs_status.status, fs_status.detail);
                }
            }
        }

        @Override
        public void onCapture(int quality, int score, ArrayList<Byte> image) throws RemoteException {
            // Not in use
        }

        @Override
        public void onCaptureDebugData(ArrayList<CaptureDebugData> captureData) throws RemoteException {

        }
    }

    /**
     * Watches one client's listener binder. When that process dies, its pending requests are
     * cancelled and its map entries cleared.
     */
    class ClientDeathRecipient implements IBinder.DeathRecipient {

        public int client;
        public ClientDeathRecipient(int clientId) {
            client = clientId;
            Log.d(TAG, "ClientDeathRecipient constructor: client " + client);
        }

        /**
         * Runs on a binder thread once the linked listener's process has died.
         */
        public void binderDied() {
            Log.w(TAG, String.format("client %d died", client));
            // Cancel any ongoing cancellable requests for this Client
            try {
                // Cancels first, so the handler stops work for this pid before its callbacks go. A
                // NullPointerException from the cancel is logged and does not stop the removal
                // below.
                FingerprintService.getRequestHandler().cancelByClient(client);
            }catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: "+ e.toString());
            }
            // Remove all callbacks for this client
            unregisterForceSenseCallbackByClient(client);
        }
    }
}
