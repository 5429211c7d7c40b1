/*
 * Exposes the stylus binder interface by wrapping each call in a StylusRequest and passing it to
 * FingerprintService's request handler; daemon replies come back through a StylusDaemonCallback
 * bound to one client. Clients are keyed by calling process id. registerListener stores the
 * listener, links a death recipient and gives the daemon a callback carrying that id, so each
 * later event goes to whichever listener the id maps to at that moment. Stylus responses arrive as
 * onStatus byte payloads, which are decoded into batches of touch events or into status/info
 * pairs. A failure from init, draw, deinit or forceSBGE is reported only if the caller has already
 * registered a listener.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

public class StylusStub extends IStylus.Stub {
    public static final String TAG = "qfp-service.StylusStub";

    /*Service Internal use*/
    public static final int QFP_CMD_STYLUS_INIT = 410;
    public static final int QFP_CMD_STYLUS_DRAW = 411;
    public static final int QFP_CMD_STYLUS_SBGE = 412;
    public static final int QFP_CMD_STYLUS_DEINIT = 413;
    public static final int QFP_SUCCESS = 0;
    public static final int QFP_STYLUS_ACTION_RESERVED = 0;
    public static final int QFP_STYLUS_ACTION_DRAW_INIT = 1;
    public static final int QFP_STYLUS_ACTION_GET_XY = 2;
    public static final int QFP_CANCELLED = 2;
    /*Daemon status that carries a stylus response*/
    public static final int QFP_STYLUS_RSP_STATUS = 0xffffffa9; //-87
    public static final int QFP_ERR_UNKNOWN_COMMAND = 0xffffff92; //-110

    /**
     * Listener per client process id; re-registration replaces it, and daemon callbacks look it up
     * at event time.
     */
    private final Map<Integer, IStylusListener> clientCallbacks = new HashMap<Integer,
            IStylusListener>();
    /**
     * Death recipient per process id, kept in step with clientCallbacks so it can be unlinked when
     * the listener is dropped.
     */
    private final Map<Integer, ClientDeathRecipient> deathRecipients = new HashMap<Integer,
            ClientDeathRecipient>();
    /**
     * Whether a stylus contact is currently down. It is shared by every client and carried across
     * onStatus payloads, so the first point after an up becomes a down and later points become
     * motion.
     */
    private boolean fingerDown = false;

    /**
     * Runs on a binder death, unlinking the recipient before both map entries are dropped; because
     * it is synchronized it cannot interleave with register or unregister.
     */
    private synchronized void unregisterStylusCallbackByClient(int client) {
        Log.v(TAG, "unregisterStylusCallback, client: " + client);
        clientCallbacks.get(client).asBinder().unlinkToDeath(deathRecipients.get(client), 0);
        clientCallbacks.remove(client);
        deathRecipients.remove(client);
    }

    /*IStylus interfaces*/
    public synchronized int registerListener(IStylusListener callback) throws RemoteException {
        Log.d(TAG, "registerListener, client: " + Binder.getCallingPid());
        if (callback == null) {
            Log.e(TAG, "null IStylusListener");
            return StatusCode.QFP_FAILURE.code();
        }

        // Re-registration from the same process replaces the old listener. Its death link is
        // removed first so that the old binder's death can no longer unregister the new listener.
        int callingid = Binder.getCallingPid();
        if (clientCallbacks.get(callingid) != null) {
            clientCallbacks.get(callingid).asBinder()
                    .unlinkToDeath(deathRecipients.get(callingid), 0);
            clientCallbacks.remove(callingid);
        }
        clientCallbacks.put(callingid, callback);
        ClientDeathRecipient deathCb = new ClientDeathRecipient(callingid);
        callback.asBinder().linkToDeath(deathCb, 0);
        // The put overwrites any earlier recipient under the same id, keeping both maps keyed
        // alike.
        deathRecipients.put(deathCb.client, deathCb);

        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_REGISTER, Request.REQ_TYPE_I);
        // The daemon callback holds only the process id, not the listener, and the handler's
        // result is returned to the caller as is.
        req.setDaemonCallback(new StylusDaemonCallback(callingid));
        req.setClientCallback(callback);
        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    public synchronized void init() throws RemoteException {
        Log.d(TAG, "init");
        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_INIT, Request.REQ_TYPE_II);
        // Any result other than QFP_SUCCESS becomes onStatus(-1, -1) on the caller's listener;
        // with no listener the failure is only logged. draw, deinit and forceSBGE report failures
        // the same way.
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        IStylusListener cb = this.clientCallbacks.get(Binder.getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "init failed");
            if (cb != null)
                cb.onStatus(-1, -1);
        }
    }

    public synchronized void draw() throws RemoteException {
        Log.d(TAG, "draw");
        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_DRAW, Request.REQ_TYPE_III);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        IStylusListener cb = this.clientCallbacks.get(Binder.getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "draw failed");
            if (cb != null)
                cb.onStatus(-1, -1);
        }
    }

    public synchronized void deinit() throws RemoteException {
        Log.d(TAG, "deinit");
        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_DEINIT, Request.REQ_TYPE_I);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        IStylusListener cb = this.clientCallbacks.get(Binder.getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "deinit failed");
            if (cb != null)
                cb.onStatus(-1, -1);
        }
    }

    public synchronized void forceSBGE() throws RemoteException {
        Log.d(TAG, "forceSBGE");
        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_SBGE, Request.REQ_TYPE_II);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        IStylusListener cb = this.clientCallbacks.get(Binder.getCallingPid());
        if (rsp != StatusCode.QFP_SUCCESS.code()) {
            Log.e(TAG, "forceSBGE failed");
            if (cb != null)
                cb.onStatus(-1, -1);
        }
    }

    public synchronized void unregisterListener() throws RemoteException {
        Log.v(TAG, "unregisterListener, client: " + Binder.getCallingPid());

        // remove(key, cb) drops the entry only while it still maps to cb. The unregister request
        // goes to the handler even when no listener was registered, and its result is ignored.
        IStylusListener cb = clientCallbacks.get(Binder.getCallingPid());
        if (cb != null) {
            cb.asBinder().unlinkToDeath(deathRecipients.get(Binder.getCallingPid()), 0);
            deathRecipients.remove(Binder.getCallingPid());
            clientCallbacks.remove(Binder.getCallingPid(), cb);
        }

        StylusRequest req = new StylusRequest(Binder.getCallingPid(), Request.REQ_STYLUS_UNREGISTER, Request.REQ_TYPE_I);
        FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * Bound to one process id. When that process dies it first cancels the client's pending work
     * and then drops the client's registration.
     */
    class ClientDeathRecipient implements IBinder.DeathRecipient {
        public int client;
        public ClientDeathRecipient(int clientId) {
            client = clientId;
            Log.d(TAG, "ClientDeathRecipient constructor: client " + client);
        }
        public void binderDied() {
            Log.w(TAG, String.format("client %d died", client));
            try{
                FingerprintService.getRequestHandler().cancelByClient(client);
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " + e.toString());
            }
            unregisterStylusCallbackByClient(client);
        }
    }

    /**
     * Daemon callback for one process id: only onError and onStatus act, and the enroll, match,
     * remove, enumerate, capture and user methods are empty.
     */
    class StylusDaemonCallback extends IQtiExtendedFingerprintCallback.Stub {
        public int clientId;
        public StylusDaemonCallback(int client) {
            this.clientId = client;
        }

        public void onEnroll(String userId, int fingerId, int remaining) throws
                RemoteException {
        }

        public void onMatch(int fingerId, String userId, long authId, ArrayList<Byte> tag,
                ArrayList<Byte> token) throws RemoteException {
        }

        public void onError(int error) throws RemoteException {
            Log.d(TAG, "onError: " + error);
            IStylusListener client = clientCallbacks.get(clientId);
            if (client == null) {
                Log.v(TAG, "No iStylusListener registered");
                return;
            }
            // Daemon errors map to listener codes: QFP_CANCELLED gives (-2, -1), an unknown
            // command gives (-1, -2), and anything else gives (-1, -1).
            if (error == StylusStub.QFP_CANCELLED)
                client.onStatus(-2, -1);
            else if (error == StylusStub.QFP_ERR_UNKNOWN_COMMAND)
                client.onStatus(-1, -2);
            else
                client.onStatus(-1, -1);
        }

        public void onRemove(String userId, int fingerId) throws
                RemoteException {
        }

        public void onEnumerate(String userId, int fingerId, int remaining) throws
                RemoteException {
        }

        public void onStatus(int status, ArrayList<Byte> data) throws RemoteException {
            Log.d(TAG, String
                    .format("onStatus: %d, %s", status, data != null ? data.toString() : ""));
            IStylusListener client = clientCallbacks.get(clientId);
            if (client == null) {
                Log.v(TAG, "No iStylusListener registered");
                return;
            }

            // The payload holds a command id and a daemon status, followed by a sub-command only
            // for draw responses, all read as ints; for other commands subcmd stays 0.
            if (status == QFP_STYLUS_RSP_STATUS) {
                try {
                    ByteBuffer buf = ByteBufferUtils.toByteBuffer(data);
                    int cmdId = buf.getInt();
                    int qfpStatus = buf.getInt();
                    int subcmdOrSize;
                    int subcmd = 0;
                    if (cmdId == QFP_CMD_STYLUS_DRAW) {
                        subcmdOrSize = buf.getInt();
                        subcmd = subcmdOrSize;
                    }
                    Log.d(TAG, String.format("iStylusListener cmd %d status %d subcmd %d",
                            cmdId, qfpStatus, subcmd));

                    // Only a draw response can reach here, because subcmd stays 0 for every other
                    // command. The rest of the payload is a point count, a container size that
                    // must be 8, then that many x/y int pairs.
                    if (subcmd == QFP_STYLUS_ACTION_GET_XY) {
                        int countContainers = buf.getInt();
                        /* each container holds an x and a y int, 8 bytes */
                        int containerFormat = buf.getInt();
                        if (containerFormat != 8) {
                            Log.e(TAG, "Unknown container format");
                            return;
                        }
                        // Every point is read before any event is built. A truncated payload
                        // therefore raises BufferUnderflowException and delivers nothing, and a
                        // negative count throws NegativeArraySizeException, which the generic
                        // catch prints.
                        final int[] x = new int[countContainers];
                        final int[] y = new int[countContainers];
                        for (int i = 0; i < countContainers; i++){
                            x[i] = buf.getInt();
                            y[i] = buf.getInt();
                        }

                        // A count of 0 sends no onTouch.
                        if (client != null && countContainers >= 1) {
                            int downUp;
                            List<IStylusEvent> events = new ArrayList<IStylusEvent>();
                            for (int i = 0; i < countContainers; i++) {
                                Log.d(TAG, String.format("iStylusListener.onTouch(%d %d)",x[i],y[i]));
                                // The pair (-1, -1) marks lift-off. Example: with fingerDown
                                // false, the points (10,20), (11,21), (-1,-1) give actions 1, 2,
                                // 0, and fingerDown ends false.
                                if (x[i] == -1 && y[i] == -1) {
                                    /*up event*/
                                    downUp = 0;
                                    events.add(new IStylusEvent(downUp, x[i], y[i]));
                                    fingerDown = false;
                                } else {
                                    /*down + motion events*/
                                    downUp = fingerDown ? 2 : 1;
                                    events.add(new IStylusEvent(downUp, x[i], y[i]));
                                    fingerDown = true;
                                }
                            }
                            // All events from one payload reach the listener in a single onTouch
                            // call.
                            client.onTouch(
                                    events);
                        }
                    } else {
                        if (client != null) {
                            // A null result, as for a deinit response or a successful draw with an
                            // unexpected sub-command, sends no status.
                            StylusStatusInfo stylusStatus =
                                    StylusStatusInfo.toStylusStatusDetail(cmdId, qfpStatus, subcmd);
                            if (stylusStatus != null)
                                client.onStatus(stylusStatus.status, stylusStatus.info);
                        }
                    }
                } catch (BufferUnderflowException e) {
                    Log.e(TAG, "BufferUnderflowException in onStatus");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onCapture(int fingerDetected, int imageQuality,
                ArrayList<Byte> tlvArray) throws RemoteException {
        }

        public void onRemoveUser(String userId) throws RemoteException {
        }

        public void onCaptureDebugData(
                ArrayList<CaptureDebugData> info)
                throws RemoteException {
        }
    }

    /**
     * Status/info pair handed to IStylusListener.onStatus for a command response.
     */
    static class StylusStatusInfo {
        int status; // QFP_STATUS
        int info; // QFP_INFO

        public StylusStatusInfo(int s, int i) {
            status = s;
            info = i;
        }

        /**
         * On success, init maps to (0, 0), a draw init to (0, 2) and SBGE to (0, 1); on failure
         * the status is -1 and the info comes from toStylusInfo. Example: init with qfpStatus -130
         * gives (-1, -3). A successful draw with any other sub-command, or any other command,
         * returns null.
         */
        static StylusStatusInfo toStylusStatusDetail(int cmdId, int qfpStatus, int subcmd) {
            switch (cmdId) {
                case QFP_CMD_STYLUS_INIT:
                    if (qfpStatus == QFP_SUCCESS)
                        return new StylusStatusInfo(0, 0);
                    else
                        return new StylusStatusInfo(-1,
                                toStylusInfo(qfpStatus));
                case QFP_CMD_STYLUS_DRAW:
                    if (qfpStatus == QFP_SUCCESS && subcmd == QFP_STYLUS_ACTION_DRAW_INIT)
                        return new StylusStatusInfo(0, 2);
                    else if (qfpStatus == QFP_SUCCESS)
                        Log.e(TAG, String.format("Unexpected response %d %d %d", cmdId, qfpStatus,
                                subcmd));
                    else
                        return new StylusStatusInfo(-1,
                                toStylusInfo(qfpStatus));
                    break;
                case QFP_CMD_STYLUS_SBGE:
                    if (qfpStatus == QFP_SUCCESS)
                        return new StylusStatusInfo(0, 1);
                    else
                        return new StylusStatusInfo(-1,
                                toStylusInfo(qfpStatus));
                default:
                    Log.e(TAG, "Unexpected response cmd: " + cmdId);
                    return null;
            }
            return null;
        }

        /**
         * Collapses daemon errors into listener info codes: -120 and QFP_ERR_UNKNOWN_COMMAND give
         * -2, -130 gives -3, and any other value gives -1.
         */
        static int toStylusInfo(int qfpError) {
            switch (qfpError) {
                case -120:
                case QFP_ERR_UNKNOWN_COMMAND:
                    return -2;

                case -130:
                    return -3;

                default:
                    Log.d(TAG, "unidentified qfp error " + qfpError);
                    return -1; // unknown
            }
        }
    }
}
