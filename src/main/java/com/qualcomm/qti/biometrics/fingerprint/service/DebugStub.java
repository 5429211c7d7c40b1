/*
 * Binder stub for debug clients. Each call becomes a DebugRequest or ExecuteDebugCmdRequest,
 * tagged with the calling process id and passed to FingerprintService's request handler. Two maps,
 * keyed by pid and guarded by the instance lock, hold each client's callback and its death
 * recipient; registration, unregistration and client death keep them in step. toDebugStubCode
 * translates handler results into debug status codes. DebugResult parses a little-endian header of
 * control, status and length, followed by payload bytes.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DebugStub handles Fingerprint debug client requests
 */
public class DebugStub extends IDebug.Stub {

    /**
     * logTag
     */
    private static final String TAG = "qfp-service.DebugStub";

    /**
     * Holds one callback per calling pid; a second registration from the same pid replaces the
     * first.
     */
    private Map<Integer, IDebugCallback> clientCallbacks = new HashMap<>();

    /**
     * Holds the recipient that was linked to the callback stored under the same pid, so
     * unlinkToDeath is given the exact object that was linked.
     */
    private Map<Integer, ClientDeathRecipient> deathRecipients = new HashMap<>();

    @Override
    public synchronized int registerDebugCallback(IDebugCallback cb) throws RemoteException {
        Log.v(TAG, "registerDebugCallback, client: " + Binder.getCallingPid());
        if (cb == null) {
            Log.e(TAG, "null debug callback from client");
            return StatusCode.QFP_DEBUG_UNDEFINED_ERROR.code();
        }
        // linkToDeath for client.
        ClientDeathRecipient deathCb = new ClientDeathRecipient();
        // Linking happens before either map is touched. If the client's binder is already dead,
        // linkToDeath throws RemoteException and nothing is stored.
        cb.asBinder().linkToDeath(deathCb, 0);
        // On re-registration, the old callback is unlinked from its old recipient before the
        // entries are overwritten. Otherwise the old death notification could later remove the new
        // entries.
        if (clientCallbacks.get(Binder.getCallingPid()) != null) {
            clientCallbacks.get(Binder.getCallingPid()).asBinder()
                    .unlinkToDeath(deathRecipients.get(Binder.getCallingPid()), 0);
        }
        deathRecipients.put(Binder.getCallingPid(), deathCb);
        clientCallbacks.put(Binder.getCallingPid(), cb);
        // getCallingPid() here is Binder's static method, reached through the stub's superclass,
        // so it yields the same pid used as the map key. The returned code comes from the handler
        // result, not from the local bookkeeping.
        DebugRequest req = new DebugRequest(getCallingPid(), Request.REQ_REGISTER_DEBUG_CALLBACK, Request.REQ_TYPE_I);
        req.setClientCallback(cb);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        return toDebugStubCode(rsp);
    }

    @Override
    public synchronized int unregisterDebugCallback() throws RemoteException {
        Log.v(TAG, "unregisterDebugCallback, client: " + Binder.getCallingPid());
        // If this pid has no registered callback, the local cleanup is skipped, but the unregister
        // request is still sent to the handler.
        IDebugCallback cb = clientCallbacks.get(Binder.getCallingPid());
        if (cb != null) {
            cb.asBinder().unlinkToDeath(deathRecipients.get(Binder.getCallingPid()), 0);
            deathRecipients.remove(Binder.getCallingPid());
            // The two-argument remove drops the entry only if it still maps to cb.
            clientCallbacks.remove(Binder.getCallingPid(), cb);
        }

        DebugRequest req = new DebugRequest(getCallingPid(), Request.REQ_UNREGISTER_DEBUG_CALLBACK, Request.REQ_TYPE_I);
        return toDebugStubCode(FingerprintService.getRequestHandler().handleRequest(req));
    }

    /**
     * Takes the pid captured when the recipient was built, because a death notification is not a
     * call from that client and carries no caller pid of its own.
     */
    private synchronized void unregisterDebugCallbackByClient(int client) {
        Log.v(TAG, "unregisterDebugCallback, client: " + client);
        clientCallbacks.get(client).asBinder().unlinkToDeath(deathRecipients.get(client), 0);
        clientCallbacks.remove(client);
        deathRecipients.remove(client);

    }

    @Override
    public synchronized void executeDebugCommand(int controlId, Bundle input)
            throws RemoteException {
        Log.v(TAG, "executeDebugCommand, control Id " + controlId);

         // Bundle.getInt returns 0 when the "input" key is absent, so commands sent without an
         // input get 0.
         ExecuteDebugCmdRequest exeReq =
                new ExecuteDebugCmdRequest(Binder.getCallingPid(),
                        Request.REQ_EXECUTE_DEBUG_CMD, Request.REQ_TYPE_I, controlId,
                        input.getInt("input"));
        // The constructor already set type I; the switch may override it. For example,
        // QFP_USFD_DUMP_BASIS gets REQ_TYPE_II, QFP_USFD_DL_SCAN gets REQ_TYPE_III, and an
        // unlisted id such as QFP_READ_VERSION takes the default, REQ_TYPE_I.
        switch (controlId) {
        case CalibTestControlIds.QFP_USFD_DL_FORCE_BGE:
        case CalibTestControlIds.QFP_USFD_DUMP_BASIS:
            exeReq.setReqType(Request.REQ_TYPE_II);
            break;
        case CalibTestControlIds.QFP_USFD_BGE_WOF_UPDATE:
            exeReq.setReqType(Request.REQ_TYPE_I);
            break;
        case CalibTestControlIds.QFP_USFD_DL_SCAN:
            exeReq.setReqType(Request.REQ_TYPE_III);
            break;
        default:
              Log.e(TAG, "Unidentified control id. Default to type I");
              exeReq.setReqType(Request.REQ_TYPE_I);
        }
        // The method returns void, so a failing handler result is only logged and is not reported
        // back from this call.
        int rsp = FingerprintService.getRequestHandler().handleRequest(exeReq);
        if (rsp != StatusCode.QFP_SUCCESS.code())
            Log.e(TAG, "executeDebugCommand error: " + rsp);

    }

    @Override
    public synchronized void stopExecutionOfCurrentDebugCommand() throws RemoteException {

        Log.d(TAG, "stopExecutionOfCurrentDebugCommand");
        DebugRequest req = new DebugRequest(getCallingPid(), Request.REQ_STOP_EXECUTE_DEBUG_CMD, Request.REQ_TYPE_I);
        int rsp = FingerprintService.getRequestHandler().handleRequest(req);
        // The stop result goes to the caller's registered callback as an execution update with
        // null data. A caller with no registered callback gets no report.
        IDebugCallback cb = clientCallbacks.get(Binder.getCallingPid());
        if (cb != null) {
            cb.onExecutionUpdate(toDebugStubCode(rsp), null);
        }
    }

    /**
     * Maps handler codes to debug codes: 0 becomes QFP_DEBUG_SUCCESS, and three specific errors
     * map to their debug counterparts. Any other value, for example an unlisted error code,
     * becomes QFP_DEBUG_UNDEFINED_ERROR.
     */
    private int toDebugStubCode(int qfpError) {
        if (qfpError == 0) {
            return StatusCode.QFP_DEBUG_SUCCESS.code();
        }
        if (StatusCode.QFP_ERR_NOT_IMPLEMENTED.code() == qfpError) {
            return StatusCode.QFP_DEBUG_FEATURE_UNAVAILABLE.code();
        }

        if (StatusCode.QFP_ERR_UNKNOWN_COMMAND.code() == qfpError) {
            return StatusCode.QFP_DEBUG_INVALID_CONTROL_ID.code();
        }
        if (StatusCode.QFP_SERVICE_REQ_BUSY_REJECT.code() == qfpError) {
            return StatusCode.QFP_DEBUG_EXECUTION_IN_PROGRESS.code();
        }

        return StatusCode.QFP_DEBUG_UNDEFINED_ERROR.code();
    }

    /**
     * Records the pid it belongs to. When that client's binder dies, it cancels the client's work
     * in the handler and then removes the client's entries from both maps.
     */
    class ClientDeathRecipient implements IBinder.DeathRecipient {

        public int client;

        public ClientDeathRecipient() {
            // The constructor runs inside registerDebugCallback, so getCallingPid here returns the
            // registering client's pid.
            client = Binder.getCallingPid();
            Log.d(TAG, "ClientDeathRecipient constructor: " + "client " + client);
        }

        @Override
        public void binderDied() {
            Log.w(TAG, String.format("client %d died", client));
            try {
                // If this throws NullPointerException, the catch lets the map cleanup below still
                // run.
                FingerprintService.getRequestHandler().cancelByClient(client);
            } catch (NullPointerException ex) {
                Log.e(TAG, "NullPointer Exception: " + ex.toString());
            }
            unregisterDebugCallbackByClient(client);

        }

    }

    /**
     * Decodes a debug result extension laid out as three little-endian 32-bit ints (control,
     * status and data length), followed by the payload bytes.
     */
    static class DebugResult {
        int control;
        int status;
        int dataLength;
        byte[] payload;

        // [control][status][data length][data]
        final int PAYLOAD_BEGIN = 12;

        public DebugResult(ArrayList<Byte> ext) {
            parseExtension(ext);
        }

        private void parseExtension(ArrayList<Byte> ext) throws ArrayIndexOutOfBoundsException {
            Log.d(TAG, "parseExtension: " + "ext size " + ext.size());

            // Wrapping the list in a little-endian buffer lets the three getInt calls read bytes
            // 0-3, 4-7 and 8-11. A list shorter than 12 bytes makes getInt throw
            // BufferUnderflowException.
            ByteBuffer extByteBuffer = ByteBufferUtils.toByteBuffer(ext);

            control = extByteBuffer.getInt();
            status = extByteBuffer.getInt();
            dataLength = extByteBuffer.getInt();
            // A zero or negative length leaves payload null. Payload byte i comes from list index
            // i + 12. For example, dataLength 3 reads indices 12, 13 and 14, and a list shorter
            // than 12 + dataLength makes get throw IndexOutOfBoundsException.
            if (dataLength > 0) {
                payload = new byte[dataLength];
                for (int index = 0; index < dataLength; index++) {
                    payload[index] = ext.get(index + PAYLOAD_BEGIN).byteValue();
                }
            }
        }

    }
}
