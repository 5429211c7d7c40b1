/*
 * Receives IQtiFingerprintService binder calls and turns each one into a Request tagged with the
 * caller's process ID, a request code and one of three request types. It hands each request to
 * FingerprintService's request handler and returns the handler's status code. Calls whose results
 * arrive later attach the caller's callback, looked up by PID, so a client should call
 * registerCallback first; otherwise a null callback is attached. Two concurrent maps keyed by PID
 * hold each client's callback and its death recipient, and they are kept in step by registration,
 * unregistration and client death.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QtiFingerprintServiceStub extends IQtiFingerprintService.Stub {
    private final String TAG = "qfp-service." + QtiFingerprintServiceStub.class.getSimpleName();
    /**
     * Holds one callback per calling PID, and a second registration from the same PID replaces the
     * first. As a ConcurrentHashMap it returns null for an unregistered PID and cannot store a
     * null value; registerCallback's null check rules that out.
     */
    private final Map<Integer, IQtiFingerprintCallback> clientCallbacks = new ConcurrentHashMap<>();
    /**
     * Runs parallel to clientCallbacks and holds the recipient linked to that PID's callback
     * binder, so the exact same object can later be passed to unlinkToDeath.
     */
    private final Map<Integer, ClientDeathRecipient> deathRecipients = new ConcurrentHashMap<>();

    /**
     * Cleans up after a client process that dies without unregistering.
     */
    class ClientDeathRecipient implements IBinder.DeathRecipient {
        /**
         * Captured when the object is constructed, so it holds the PID of the binder call that
         * creates it. It must therefore be constructed on the thread serving registerCallback, not
         * later or elsewhere.
         */
        public int client = Binder.getCallingPid();

        /**
         * Runs when the client's callback binder dies. It first cancels any requests the handler
         * holds for that PID, logging and carrying on if a NullPointerException is thrown. It then
         * drops the PID from both maps, so a later registration from a reused PID starts fresh.
         */
        @Override
        public void binderDied() {
            Log.w(TAG, String.format("client %d died", this.client));
            try {
                FingerprintService.getRequestHandler().cancelByClient(client);
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " + e.toString());
            }
            unregisterCallbackByClient(client);
        }
    }

    /**
     * Sends a type III request carrying the enhancement level and the caller's callback. If no
     * callback is registered it only logs a warning and still sends the request, with a null
     * callback.
     */
    @Override
    public int startLiveCapture(int enhancementLevel) throws RemoteException {
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());
        if (cb == null) {
            Log.w(TAG, "No client callback registered");
        }

        StartLiveCaptureReq req = new StartLiveCaptureReq(Binder.getCallingPid(),
                Request.REQ_START_LIVE_CAPTURE, Request.REQ_TYPE_III, enhancementLevel);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int stopLiveCapture() throws RemoteException {
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_STOP_LIVE_CAPTURE, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * Registers cb for the calling PID, links a death recipient to it, then forwards a register
     * request carrying cb. A null cb returns the bad-parameter code before either map is touched.
     */
    @Override
    public int registerCallback(IQtiFingerprintCallback cb) throws RemoteException {
        Log.d(TAG, "registerCallback, client: " + Binder.getCallingPid());

        if (cb == null) {
            Log.e(TAG, "null IQtiFingerprintCallback");
            return StatusCode.QFP_SERVICE_REQ_BAD_PARAMETER.code();
        }

        /* Detect the restart of client, make sure the callback registered from newly created client is linked to death */
        int callingid = Binder.getCallingPid();
        // If this PID already has a callback, e.g. a client that restarted with the same PID or
        // registered twice, the old death link and entry are removed first. Otherwise the old
        // binder's later death would run unregisterCallbackByClient and wipe out the new
        // registration.
        if (clientCallbacks.get(callingid) != null)
        {
            clientCallbacks.get(callingid).asBinder().unlinkToDeath(deathRecipients.get(callingid),0);
            clientCallbacks.remove(callingid);
        }

        /* Add the callback to Map */
        clientCallbacks.put(Binder.getCallingPid(), cb);

        /* Register callback if the client dies */
        ClientDeathRecipient deathCb = new ClientDeathRecipient();
        // Linked after the map entry is stored. Because deathCb was built in this call,
        // deathCb.client equals the calling PID, so both maps end up under the same key, and this
        // put overwrites any older recipient for that PID.
        cb.asBinder().linkToDeath(deathCb, 0);
        deathRecipients.put(deathCb.client, deathCb);

        StringBuilder sb = new StringBuilder();
        sb.append("Current registered PIDs: ");
        // Logs the keys of both maps; after this registration path they list the same PIDs.
        for(int pid : clientCallbacks.keySet()) {
            sb.append(pid).append(" ");
        }
        Log.d(TAG, sb.toString());

        sb = new StringBuilder();
        sb.append("Current registered death recipients: ");
        for(int pid : deathRecipients.keySet()) {
            sb.append(pid).append(" ");
        }
        Log.d(TAG, sb.toString());

        /* Send register callback request to request handler */
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_REGISTER_CALLBACK, Request.REQ_TYPE_I);
        req.setClientCallback(cb);

        // The handler's return value becomes the result of the whole call, even though the local
        // maps have already been updated.
        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * Undoes registerCallback for the calling PID. When nothing is registered the maps are left
     * alone, but the unregister request is still sent to the handler.
     */
    @Override
    public int unregisterCallback() throws RemoteException {
        Log.d(TAG, "unregisterCallback, client: " + Binder.getCallingPid());

        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        // The two-argument remove deletes the entry only if the PID still maps to the callback
        // read above, so a registration that replaced it in the meantime is kept.
        if (cb != null) {
            /* Remove the death link */
            cb.asBinder().unlinkToDeath(deathRecipients.get(Binder.getCallingPid()), 0);

            /* Remove the callback from map */
            clientCallbacks.remove(Binder.getCallingPid(), cb);
            deathRecipients.remove(Binder.getCallingPid());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Current registered PIDs: ");
        for(int pid : clientCallbacks.keySet()) {
            sb.append(pid).append(" ");
        }
        Log.d(TAG, sb.toString());

        sb = new StringBuilder();
        sb.append("Current registered death recipients: ");
        for(int pid : deathRecipients.keySet()) {
            sb.append(pid).append(" ");
        }
        Log.d(TAG, sb.toString());

        /* Send unregister callback request to request handler */
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_UNREGISTER_CALLBACK, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * Called from binderDied with the dead client's PID. It reads the callback without a null
     * check, so it expects that PID to still be registered.
     */
    private void unregisterCallbackByClient(int client) {
        Log.d(TAG, "unregisterCallback, client: " + client);
        clientCallbacks.get(client).asBinder().unlinkToDeath(deathRecipients.get(client), 0);
        clientCallbacks.remove(client);
        deathRecipients.remove(client);
    }

    /**
     * The handler's status is discarded. The version is read from the field the handler fills in
     * on the request, so it is meaningful only if the handler has finished with the request by the
     * time handleRequest returns.
     */
    public Version getVersion() throws RemoteException {
        Log.d(TAG, "getVersion");
        GetVersionReq req = new GetVersionReq(Binder.getCallingPid(),
                Request.REQ_GET_VERSION, Request.REQ_TYPE_I);
        FingerprintService.getRequestHandler().handleRequest(req);

        return req.version;
    }

    public int captureAirImage() throws RemoteException {
        Log.d(TAG, "captureAirImage");
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_CAPTURE_AIR_IMAGE, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    public int hrmCapture() throws RemoteException {
        Log.d(TAG, "hrmCapture");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_START_HRM_CAPTURE, Request.REQ_TYPE_III);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    public int stopHrmCapture() throws RemoteException {
        Log.d(TAG, "stopHrmCapture");
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_STOP_HRM_CAPTURE, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    /**
     * The tie, untie, enumerate and QFS-setting calls all use type II and attach the caller's
     * callback, which is null if the client never registered.
     */
    @Override
    public int preTie() throws RemoteException {
        Log.d(TAG, "preTie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_PRE_TIE, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int preUntie() throws RemoteException {
        Log.d(TAG, "preUntie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_PRE_UNTIE, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int postTie() throws RemoteException {
        Log.d(TAG, "postTie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_POST_TIE, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int postUntie() throws RemoteException {
        Log.d(TAG, "postUntie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_POST_UNTIE, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int tie(final byte[] authToken, final int[] fingerIds) throws RemoteException {
        Log.d(TAG, "tie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        TieRequest req = new TieRequest(Binder.getCallingPid(),
                Request.REQ_TIE, Request.REQ_TYPE_II, authToken, fingerIds);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int untie(final byte[] authToken, final int tiedFingerId, final int[] fingerIds)
            throws RemoteException {
        Log.d(TAG, "untie");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        // UntieRequest takes fingerIds before tiedFingerId, the reverse of this method's parameter
        // order.
        UntieRequest req = new UntieRequest(Binder.getCallingPid(),
                Request.REQ_UNTIE, Request.REQ_TYPE_II,
                authToken, fingerIds, tiedFingerId);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int enumerateTiedFingers() throws RemoteException {
        Log.d(TAG, "enumerateTiedFingers");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_ENUM_TIED, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int preUpdateQfsSetting() throws RemoteException {
        Log.d(TAG, "preUpdateQfsSetting");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_PRE_UPDATE_QFS, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int postUpdateQfsSetting() throws RemoteException {
        Log.d(TAG, "postUpdateQfsSetting");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_POST_UPDATE_QFS, Request.REQ_TYPE_II);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int updateQfsSetting(final byte[] authToken, final int settingId,
            final byte[] value) throws RemoteException {
        Log.d(TAG, "updateQfsSetting");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        UpdateQfsSettingRequest req = new UpdateQfsSettingRequest(Binder.getCallingPid(),
                Request.REQ_UPDATE_QFS, Request.REQ_TYPE_II,
                authToken, settingId, value);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int retrieveQfsSetting(final int settingId, final byte[] challengeId)
            throws RemoteException {
        Log.d(TAG, "retrieveQfsSetting");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        RetrieveQfsSettingRequest req = new RetrieveQfsSettingRequest(Binder.getCallingPid(),
                Request.REQ_RETRIEVE_QFS, Request.REQ_TYPE_II, settingId,
                challengeId);
        req.setClientCallback(cb);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public EnrollRecord getQfsEnrollRecord() throws RemoteException {
        Log.d(TAG, "getQfsEnrollRecord");
        IQtiFingerprintCallback cb = clientCallbacks.get(Binder.getCallingPid());

        GetQfsEnrollRecordRequest req = new GetQfsEnrollRecordRequest(Binder.getCallingPid(),
                Request.REQ_GET_QFS_ENROLLRECORD, Request.REQ_TYPE_I);
        req.setClientCallback(cb);

        FingerprintService.getRequestHandler().handleRequest(req);

        return req.enrollRecord;
    }

    public int pauseEnrollment() throws RemoteException {
        Log.d(TAG, "pauseEnrollment");
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_PAUSE_ENROLLMENT, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    public int resumeEnrollment() throws RemoteException {
        Log.d(TAG, "resumeEnrollment");
        QtiFingerprintServiceRequest req = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_RESUME_ENROLLMENT, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public int setConfigValue(String name, String value) throws RemoteException {
        Log.d(TAG, String.format("setConfigValue: [%s] -> [%s]", name, value));
        SetConfigRequest req = new SetConfigRequest(Binder.getCallingPid(),
                Request.REQ_SET_CONFIG, Request.REQ_TYPE_I, name, value);

        return FingerprintService.getRequestHandler().handleRequest(req);
    }

    @Override
    public String getConfigValue(String name) throws RemoteException {
        Log.d(TAG, String.format("getConfigValue: [%s]", name));
        GetConfigRequest req = new GetConfigRequest(Binder.getCallingPid(),
                Request.REQ_GET_CONFIG, Request.REQ_TYPE_I, name);
        FingerprintService.getRequestHandler().handleRequest(req);
        Log.d(TAG, String.format("getConfigValue[%s] = [%s]", name, req.value));

        // Returns the value the handler stored on the request, or null if it stored none.
        return (req.value != null)? req.value : null;
    }

    public int enableWofFingerDetect() throws RemoteException {
        Log.d(TAG,"enableWofFingerDetect");
        QtiFingerprintServiceRequest wofReq = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_ENABLE_WOF_FINGERDETECT, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(wofReq);
    }

    public int disableWofFingerDetect() throws RemoteException {
        Log.d(TAG,"disableWofFingerDetect");
        QtiFingerprintServiceRequest wofReq = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_DISABLE_WOF_FINGERDETECT, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(wofReq);
    }

    @Override
    public int skipFingerDetect() throws RemoteException {
        Log.d(TAG,"skipFingerDetect");
        QtiFingerprintServiceRequest wofReq = new QtiFingerprintServiceRequest(Binder.getCallingPid(),
                Request.REQ_SKIP_FINGERDETECT, Request.REQ_TYPE_I);

        return FingerprintService.getRequestHandler().handleRequest(wofReq);
    }
}
