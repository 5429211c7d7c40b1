/*
 * Checks service start and the boot and shutdown path. PowerDaemon counts down a latch for each
 * kind of power notice. The first test binds every interface and calls one method on each through
 * MockDaemon. The second sends boot-completed and shutdown broadcasts through ShutdownReceiver and
 * watches Robolectric's record of bound and unbound connections.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The service's start, and boot and shutdown through ShutdownReceiver. */
public class FingerprintServiceTest extends BoundServiceTest {

    /** Records the power notices that reach the daemon. */
    static class PowerDaemon extends MockDaemon {
        /**
         * Each latch has a count of one, so await returns true after the first notice of that
         * kind.
         */
        final CountDownLatch powerOn = new CountDownLatch(1);
        final CountDownLatch powerOff = new CountDownLatch(1);

        @Override
        public int notifyPowerState(int state) {
            (state == 2 ? powerOn : powerOff).countDown();
            return 0;
        }
    }

    @Override
    MockDaemon newDaemon() {
        return new PowerDaemon();
    }

    /** Waits until the condition holds, five seconds at the most. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns quietly on timeout; the assertion that follows is what reports the failure.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startAnswersEachInterfaceThroughMockDaemon() throws Exception {
        PowerDaemon daemon = (PowerDaemon) this.daemon;
        // Set by onCreate, which Robolectric ran in createService.
        assertNotNull(FingerprintService.getRequestHandler());
        // The power-on notice comes from the background task that onCreate starts, so the test
        // waits for it rather than checking at once.
        assertTrue(daemon.powerOn.await(5, TimeUnit.SECONDS));

        assertEquals("1,340,1592,660,1832", IQtiFingerprintService.Stub.asInterface(
                bind(IQtiFingerprintService.class)).getConfigValue("TEAV"));
        assertEquals("MockCapabilities", IQtiFingerprintExternal.Stub.asInterface(
                bind(IQtiFingerprintExternal.class)).getFrameworkInfo().mCapabilities);
        assertEquals(0, IQtiFingerprintInternal.Stub.asInterface(
                bind(IQtiFingerprintInternal.class)).captureAirImage());
        // With a null listener, verifyUserExt returns 1.
        assertEquals(1, IFingerprintAuthenticator.Stub.asInterface(
                bind(IFingerprintAuthenticator.class)).verifyUserExt(new byte[1], "app", 0, null));
        assertEquals(0, IDebug.Stub.asInterface(
                bind(IDebug.class)).registerDebugCallback(new IDebugCallback.Stub() {
                    @Override
                    public void onExecutionUpdate(int status, Bundle result) {
                    }
                }));
        assertEquals(0, IForceSense.Stub.asInterface(
                bind(IForceSense.class)).registerListener(new IForceSenseListener.Stub() {
                    @Override
                    public void onStatus(int status, int detail) {
                    }

                    @Override
                    public void onSensed(List<ForceSenseData> data) {
                    }
                }));
        assertEquals(0, IStylus.Stub.asInterface(
                bind(IStylus.class)).registerListener(new IStylusListener.Stub() {
                    @Override
                    public void onStatus(int status, int info) {
                    }

                    @Override
                    public void onTouch(List<IStylusEvent> events) {
                    }
                }));

        // An intent with no action and one with an unknown action both get no binder.
        assertNull(service.onBind(new Intent()));
        assertNull(service.onBind(new Intent("other")));
        // A zero wait checks without blocking that no power-off notice was sent during start.
        assertFalse(daemon.powerOff.await(0, TimeUnit.SECONDS));
    }

    @Test
    public void bootBindsAndShutdownNotifiesPowerOffAndUnbinds() throws Exception {
        PowerDaemon daemon = (PowerDaemon) this.daemon;
        Application app = RuntimeEnvironment.getApplication();
        ShutdownReceiver receiver = new ShutdownReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowApplication shadow = shadowOf(app);
        // Binding can finish off the test thread, so the test polls for it before checking the
        // count.
        waitUntil(() -> !shadow.getBoundServiceConnections().isEmpty());
        assertEquals(1, shadow.getBoundServiceConnections().size());
        ServiceConnection connection = shadow.getBoundServiceConnections().get(0);
        assertTrue(shadow.getUnboundServiceConnections().isEmpty());

        // Android hands each broadcast to a new receiver.
        new ShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(daemon.powerOff.await(5, TimeUnit.SECONDS));
        waitUntil(() -> !shadow.getUnboundServiceConnections().isEmpty());
        // The shutdown receiver is a new instance, yet it unbinds the very connection made at
        // boot, so that connection is not held only by the receiver instance that bound it.
        assertEquals(Collections.singletonList(connection), shadow.getUnboundServiceConnections());
        assertTrue(shadow.getBoundServiceConnections().isEmpty());
    }
}
