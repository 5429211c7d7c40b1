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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FingerprintServiceTest {

    /** Records the power notices that reach the daemon. */
    static class PowerDaemon extends MockDaemon {
        final CountDownLatch powerOn = new CountDownLatch(1);
        final CountDownLatch powerOff = new CountDownLatch(1);

        @Override
        public int notifyPowerState(int state) {
            (state == 2 ? powerOn : powerOff).countDown();
            return 0;
        }
    }

    @Test
    public void startAnswersEachInterfaceThroughMockDaemon() throws Exception {
        PowerDaemon daemon = new PowerDaemon();
        FingerprintService service = Robolectric.buildService(FingerprintService.class).create().get();
        assertNotNull(FingerprintService.getRequestHandler());
        assertTrue(daemon.powerOn.await(5, TimeUnit.SECONDS));

        assertEquals("1,340,1592,660,1832", IQtiFingerprintService.Stub.asInterface(
                service.onBind(new Intent(IQtiFingerprintService.class.getName()))).getConfigValue("TEAV"));
        assertEquals("MockCapabilities", IQtiFingerprintExternal.Stub.asInterface(
                service.onBind(new Intent(IQtiFingerprintExternal.class.getName()))).getFrameworkInfo().mCapabilities);
        assertEquals(0, IQtiFingerprintInternal.Stub.asInterface(
                service.onBind(new Intent(IQtiFingerprintInternal.class.getName()))).captureAirImage());
        assertEquals(1, IFingerprintAuthenticator.Stub.asInterface(
                service.onBind(new Intent(IFingerprintAuthenticator.class.getName()))).verifyUserExt(new byte[1], "app", 0, null));
        assertEquals(0, IDebug.Stub.asInterface(
                service.onBind(new Intent(IDebug.class.getName()))).registerDebugCallback(new IDebugCallback.Stub() {
                    @Override
                    public void onExecutionUpdate(int status, Bundle result) {
                    }
                }));
        assertEquals(0, IForceSense.Stub.asInterface(
                service.onBind(new Intent(IForceSense.class.getName()))).registerListener(new IForceSenseListener.Stub() {
                    @Override
                    public void onStatus(int status, int detail) {
                    }

                    @Override
                    public void onSensed(List<ForceSenseData> data) {
                    }
                }));
        assertEquals(0, IStylus.Stub.asInterface(
                service.onBind(new Intent(IStylus.class.getName()))).registerListener(new IStylusListener.Stub() {
                    @Override
                    public void onStatus(int status, int info) {
                    }

                    @Override
                    public void onTouch(List<IStylusEvent> events) {
                    }
                }));

        assertNull(service.onBind(new Intent()));
        assertNull(service.onBind(new Intent("other")));
        assertFalse(daemon.powerOff.await(0, TimeUnit.SECONDS));
    }

    @Test
    public void bootBindsAndShutdownNotifiesPowerOffAndUnbinds() throws Exception {
        PowerDaemon daemon = new PowerDaemon();
        Robolectric.buildService(FingerprintService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        ShutdownReceiver receiver = new ShutdownReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowApplication shadow = shadowOf(app);
        long end = System.currentTimeMillis() + 5000;
        while (shadow.getBoundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, shadow.getBoundServiceConnections().size());
        ServiceConnection connection = shadow.getBoundServiceConnections().get(0);
        assertTrue(shadow.getUnboundServiceConnections().isEmpty());

        receiver.onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(daemon.powerOff.await(5, TimeUnit.SECONDS));
        end = System.currentTimeMillis() + 5000;
        while (shadow.getUnboundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList(connection), shadow.getUnboundServiceConnections());
        assertTrue(shadow.getBoundServiceConnections().isEmpty());
    }
}
