/*
 * Starts the fingerprint service and routes client binds to it. onCreate builds the shared
 * RequestHandler and one binder stub per client interface, then sends a power-on notice from a
 * background task. onBind returns the stub whose interface descriptor equals the intent's action.
 * Requests reach the device through getQtiExtendedFingerpintService, which falls back to
 * MockDaemon when getService fails. mRequestHandler is static so the task and other callers can
 * reach it without a service reference, and it stays null until the first onCreate.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;

/**
 * Hands out the binder interfaces to client apps. Requests reach the fingerprint HAL, or
 * MockDaemon where no HAL is registered.
 */
public class FingerprintService extends Service {
    private static final String TAG = "qfp-service.FingerprintService";

    /**
     * Replaced on every onCreate, so it always refers to the handler of the most recently created
     * service.
     */
    private static RequestHandler mRequestHandler;

    private Binder[] mStubs;

    public static RequestHandler getRequestHandler() {
        return mRequestHandler;
    }

    public static IQtiExtendedFingerprint getQtiExtendedFingerpintService() {
        return getQtiExtendedFingerpintService(true);
    }

    /**
     * The HAL when one is registered; else the last MockDaemon built, or a new one.
     */
    public static IQtiExtendedFingerprint getQtiExtendedFingerpintService(boolean retry) {
        try {
            return IQtiExtendedFingerprint.getService(retry);
        } catch (NoSuchElementException | RemoteException e) {
            // Both a missing HAL (NoSuchElementException) and a failed call (RemoteException) end
            // here. If MockDaemon.getService returns null, a new MockDaemon is built instead.
            MockDaemon daemon = MockDaemon.getService();
            return (daemon != null) ? daemon : new MockDaemon();
        }
    }

    /**
     * execute(1) sends the power-on notice, execute(0) the power-off notice.
     */
    static class NotifyPowerStateTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... state) {
            // Only 1 selects power-on; every other value, including 0, selects power-off.
            int req = (state[0] == 1) ? Request.REQ_NOTIFY_POWER_STATE_ON
                    : Request.REQ_NOTIFY_POWER_STATE_OFF;
            // The request constant indexes ReqEnum.values(), so it must be a valid ordinal of that
            // enum or this line throws ArrayIndexOutOfBoundsException.
            Log.d(TAG, "NotifyPowerStateTask: " + Request.ReqEnum.values()[req]);
            return getRequestHandler().handleRequest(
                    new FingerprintServiceRequest(0, req, Request.REQ_TYPE_I));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestHandler = new RequestHandler();
        mStubs = new Binder[] {
                new QtiFingerprintServiceStub(), new QtiFingerprintExternalStub(),
                new QtiFingerprintInternalStub(), new FingerprintAuthenticator(),
                new DebugStub(), new ForceSenseStub(), new StylusStub()
        };
        // This runs after mRequestHandler is assigned, because the task reads it through
        // getRequestHandler on a background thread.
        new NotifyPowerStateTask().execute(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        for (Binder stub : mStubs) {
            // An intent with no action, or with an action no stub declares, matches nothing, so
            // onBind returns null.
            if (stub.getInterfaceDescriptor().equals(intent.getAction())) {
                return stub;
            }
        }
        return null;
    }
}
