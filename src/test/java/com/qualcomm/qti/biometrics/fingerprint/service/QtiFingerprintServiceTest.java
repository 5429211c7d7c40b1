/*
 * Exercises IQtiFingerprintService as a registered client sees it, with a CallbackDaemon behind
 * the bound service. Every test first registers the RecordingCallback, so the results of
 * multi-step operations arrive on it as status events rather than as return values. The tests show
 * the service's one-at-a-time rule. While a start such as preTie or hrmCapture has not yet
 * reported its status, the next step returns the BUSY code. Awaiting that status, or stopping,
 * frees the service for the next call.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;

/** IQtiFingerprintService as a client binds and calls it. */
public class QtiFingerprintServiceTest extends BoundServiceTest {
    /**
     * Code returned when a request is refused because another one is still running.
     */
    private static final int BUSY = StatusCode.QFP_SERVICE_REQ_BUSY_REJECT.code();

    private IQtiFingerprintService fp;
    private final RecordingCallback client = new RecordingCallback();

    @Override
    MockDaemon newDaemon() {
        return new CallbackDaemon();
    }

    @Before
    public void bindAndRegister() throws Exception {
        fp = IQtiFingerprintService.Stub.asInterface(bind(IQtiFingerprintService.class));
        // Registration runs before every test, since the daemon's events reach the client through
        // this callback.
        assertEquals(0, fp.registerCallback(client));
    }

    @Test
    public void callbackHearsDaemonEventsUntilUnregistered() throws Exception {
        assertEquals(0, fp.preTie());
        // preTie's status -93 carries a 69-byte payload.
        assertEquals(69, ((byte[]) client.events.await("status", -93).args[1]).length);

        // The daemon field comes from the base class. It holds the CallbackDaemon made by
        // newDaemon, whose stored callback lets the test inject errors and debug data.
        CallbackDaemon device = (CallbackDaemon) daemon;
        device.callback.onError(7);
        client.events.await("error", 7);
        CaptureDebugData data = new CaptureDebugData();
        data.key = "k";
        // dataSize 2 is smaller than the three bytes given, and only the first two reach the
        // client, so the size field bounds the copy.
        data.dataSize = 2;
        data.data = bytes(1, 2, 3);
        device.callback.onCaptureDebugData(new ArrayList<>(Collections.singletonList(data)));
        DebugData[] received = (DebugData[]) client.events.await("debugData", 1).args[1];
        assertEquals("k", received[0].mKey);
        assertArrayEquals(new byte[] {1, 2}, received[0].mData);

        // After unregistering, preUntie still returns 0, but its status no longer reaches this
        // client.
        assertEquals(0, fp.unregisterCallback());
        assertEquals(0, fp.preUntie());
        client.events.assertQuietAfter(1000);
    }

    @Test
    public void liveCaptureSendsFramesUntilStopped() throws Exception {
        assertEquals(0, fp.startLiveCapture(0));
        // Two frames are awaited to show that capture repeats; each frame is 51200 bytes.
        assertEquals(51200, ((byte[]) client.events.await("capture").args[2]).length);
        client.events.await("capture");
        assertEquals(0, fp.stopLiveCapture());
        client.events.assertQuietAfter(600);
    }

    @Test
    public void versionHoldsTheDaemonsThreeFields() throws Exception {
        Version version = fp.getVersion();
        assertEquals("MockQfpVersion", version.mQfpVersion);
        assertEquals("MockSgkVersion", version.mSgkVersion);
        assertEquals("MockOemVersion", version.mOemFormatVersion);
        assertEquals("MockCapabilities", version.mQfpCapabilities);
        assertEquals("2.0", version.mQfpServiceVersion);
    }

    @Test
    public void airImageIsCaptured() throws Exception {
        assertEquals(0, fp.captureAirImage());
    }

    @Test
    public void heartRateStatusesRepeatUntilStopped() throws Exception {
        assertEquals(0, fp.hrmCapture());
        client.events.await("status", -26);
        client.events.await("status", -26);
        // A second start while the first is running gets BUSY. After the stop, a new start is
        // accepted again.
        assertEquals(BUSY, fp.hrmCapture());
        assertEquals(0, fp.stopHrmCapture());
        client.events.assertQuietAfter(1000);
        assertEquals(0, fp.hrmCapture());
        assertEquals(0, fp.stopHrmCapture());
    }

    @Test
    public void tieStepsEachWaitForTheLastStatus() throws Exception {
        assertEquals(0, fp.preTie());
        // tie is refused until preTie's status -93 has been delivered, so each step must wait for
        // the status of the step before it.
        assertEquals(BUSY, fp.tie(new byte[69], new int[] {1, 2}));
        client.events.await("status", -93);
        assertEquals(0, fp.tie(new byte[69], new int[] {1, 2}));
        client.events.await("status", -95);
        assertEquals(0, fp.postTie());
        client.events.await("status", -94);
    }

    @Test
    public void untieStepsEachWaitForTheLastStatus() throws Exception {
        assertEquals(0, fp.preUntie());
        client.events.await("status", -93);
        assertEquals(0, fp.untie(new byte[69], 3, new int[] {1}));
        // postUntie likewise waits for untie's status -95.
        assertEquals(BUSY, fp.postUntie());
        client.events.await("status", -95);
        assertEquals(0, fp.postUntie());
        client.events.await("status", -94);
    }

    @Test
    public void tiedFingersAreEnumerated() throws Exception {
        assertEquals(0, fp.enumerateTiedFingers());
        client.events.await("status", -96);
        // A second enumeration is accepted after status -96, so that status ends the first one.
        assertEquals(0, fp.enumerateTiedFingers());
    }

    @Test
    public void qfsSettingIsUpdatedThenRetrieved() throws Exception {
        assertEquals(0, fp.preUpdateQfsSetting());
        client.events.await("status", -89);
        // The bytes 0x90 0x02 read little-endian give 0x0290, which is 656. Both the update status
        // -91 and the later retrieve report this value.
        assertEquals(0, fp.updateQfsSetting(new byte[69], 7, new byte[] {(byte) 0x90, 0x02}));
        assertEquals(656, settingValue(client.events.await("status", -91)));
        assertEquals(0, fp.postUpdateQfsSetting());
        client.events.await("status", -90);

        assertEquals(0, fp.retrieveQfsSetting(7, new byte[8]));
        assertEquals(656, settingValue(client.events.await("status", -92)));
        assertEquals(0, fp.retrieveQfsSetting(8, new byte[8]));
        // A setting number that was never written reports Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, settingValue(client.events.await("status", -92)));
    }

    @Test
    public void qfsEnrollRecordNamesEnrolleeAndFingers() throws Exception {
        // The record names enrollee "0" and two fingers whose ids equal their positions, 0 and 1.
        EnrollRecord record = fp.getQfsEnrollRecord();
        assertEquals("0", record.mEnrollee.mEnrolleeId);
        assertEquals(2, record.mFingers.size());
        assertEquals(0, record.mFingers.get(0).mFingerId);
        assertEquals(1, record.mFingers.get(1).mFingerId);
    }

    @Test
    public void enrollmentPausesAndResumes() throws Exception {
        assertEquals(0, fp.pauseEnrollment());
        assertEquals(0, fp.resumeEnrollment());
    }

    @Test
    public void configValueIsKept() throws Exception {
        assertEquals(0, fp.setConfigValue("K", "V"));
        assertEquals("V", fp.getConfigValue("K"));
        // An unknown key gives null, not an empty string.
        assertNull(fp.getConfigValue("unknown"));
    }

    @Test
    public void fingerDetectIsSwitched() throws Exception {
        assertEquals(0, fp.enableWofFingerDetect());
        assertEquals(0, fp.disableWofFingerDetect());
        assertEquals(0, fp.skipFingerDetect());
    }
}
