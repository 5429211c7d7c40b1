/*
 * Reacts to boot and shutdown broadcasts by binding to or unbinding from FingerprintService
 * through one static ServiceConnection. Each broadcast is handled on a new thread. That thread
 * first asks FingerprintService for the extended fingerprint service and stops if none is
 * returned. Boot and locked-boot completion bind with BIND_AUTO_CREATE. Shutdown starts a
 * NotifyPowerStateTask with 0 and then unbinds the same connection.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = "qfp-service";

    /**
     * The callbacks only log. The binding exists to create the service and keep it alive. It is
     * shared by all receivers, since each broadcast reaches a new one and shutdown unbinds what
     * boot bound.
     */
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            Log.i(TAG, "onServiceConnected: " + name);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: " + name);
        }
        @Override
        public void onBindingDied(ComponentName name) {
            Log.i(TAG, "onBindingDied: " + name);
        }
        @Override
        public void onNullBinding(ComponentName name) {
            Log.i(TAG, "onNullBinding: " + name);
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The work runs on its own thread, so onReceive returns at once. The context and intent
        // are captured as finals for that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "ShutdownReceiver event received: " + action);
                try {
                    if (FingerprintService.getQtiExtendedFingerpintService(false) == null) {
                        Log.i(TAG, "Fingerprint not available");
                        return;
                    }
                } catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                        Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
                    // Binding goes through the application context because a receiver's own
                    // context may not bind services, and the binding must outlive this receiver.
                    Intent serviceIntent = new Intent(context, FingerprintService.class);
                    context.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    // The power-state task is started before the unbind that follows.
                    // unbindService throws IllegalArgumentException if this process never bound
                    // the connection, so this step relies on a boot broadcast having been handled
                    // first.
                    FingerprintService.NotifyPowerStateTask powerOff = new FingerprintService.NotifyPowerStateTask();
                    powerOff.execute(0);

                    // unbind service
                    context.getApplicationContext().unbindService(mServiceConnection);
                }
                Log.i(TAG, "finish handling of broadcasted " + action);
            }
        }).start();
    }
}
