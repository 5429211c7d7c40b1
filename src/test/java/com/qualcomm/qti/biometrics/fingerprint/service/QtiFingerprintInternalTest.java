/*
 * Drives IQtiFingerprintInternal through a bound service against a DeviceDaemon that the tests
 * both script and inspect. Calls that start work, such as matchAny, startCapture and
 * startFPStatsListening, hand over the RecordingCallback. The tests then fire events through the
 * daemon's stored matchCallback, or wait for the frames and statuses the client records, picking
 * each by name and first value. Replies are scripted in device.replies, keyed by a command number.
 * The tests check how the service turns those reply bytes into ints, results or null.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** IQtiFingerprintInternal as a client binds and calls it. */
public class QtiFingerprintInternalTest extends BoundServiceTest {
    private IQtiFingerprintInternal internal;
    private DeviceDaemon device;
    /**
     * Every call that takes a callback shares this one, so events from earlier steps of a test
     * stay in its queue.
     */
    private final RecordingCallback client = new RecordingCallback();

    @Override
    MockDaemon newDaemon() {
        return device = new DeviceDaemon();
    }

    @Before
    public void bindInternal() {
        internal = IQtiFingerprintInternal.Stub.asInterface(bind(IQtiFingerprintInternal.class));
    }

    @Test
    public void matchAnyDeliversMatchesErrorsAndStatuses() throws Exception {
        // matchAny must come first so that the daemon holds the callback the test then fires
        // through.
        internal.matchAny(1000, client);
        device.matchCallback.onStatus(3, bytes(9));
        assertArrayEquals(new byte[] {9}, (byte[]) client.events.await("status", 3).args[1]);
        device.matchCallback.onMatch(5, "group", 77L, bytes(1, 2), bytes(3));
        Event match = client.events.await("match", 5);
        assertEquals("group", match.args[1]);
        assertEquals(77L, match.args[2]);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) match.args[3]);
        assertArrayEquals(new byte[] {3}, (byte[]) match.args[4]);

        internal.matchAny(1000, client);
        device.matchCallback.onError(4);
        client.events.await("error", 4);
    }

    @Test
    public void fingerEventsReachTheDaemon() throws Exception {
        internal.enableFingerEvent(66);
        assertEquals(66, device.fingerEvent);
        internal.disableFingerEvent();
        assertEquals(0, device.fingerEvent);
    }

    @Test
    public void captureSendsFramesUntilStopped() throws Exception {
        internal.startCapture(0, client);
        // The third value of a capture event holds the frame, expected to be 51200 bytes long.
        assertEquals(51200, ((byte[]) client.events.await("capture").args[2]).length);
        internal.stopCapture();
        // After stopCapture, no further capture event may arrive within the quiet period.
        client.events.assertQuietAfter(600);
    }

    @Test
    public void debugDataIsReadAsBytesIntAndString() throws Exception {
        // With nothing stored under a key, the three readers give an empty array, -1 and an empty
        // string.
        assertEquals(0, internal.getDebugData("none").length);
        assertEquals(-1, internal.getDebugDataInt("none"));
        assertEquals("", internal.getDebugDataString("none"));

        device.debugData.put("int", bytes(0x01, 0x02, 0x00, 0x80));
        device.debugData.put("text", bytes('a', 'b', 0, 'c', 'd'));
        assertArrayEquals(new byte[] {'a', 'b', 0, 'c', 'd'}, internal.getDebugData("text"));
        // The four bytes are read little-endian, so 01 02 00 80 becomes 0x80000201.
        assertEquals(0x80000201, internal.getDebugDataInt("int"));
        // A five-byte value is not read as an int and gives -1.
        assertEquals(-1, internal.getDebugDataInt("text"));
        // The string stops at the first zero byte, so a, b, 0, c, d reads as "ab", while the raw
        // bytes above keep all five.
        assertEquals("ab", internal.getDebugDataString("text"));
        // When the daemon is unreachable, the byte reader gives an empty array even for a stored
        // key.
        device.unreachable = true;
        assertEquals(0, internal.getDebugData("text").length);
    }

    @Test
    public void ivvIsSwitched() throws Exception {
        assertFalse(internal.isIvvEnabled());
        assertEquals(0, internal.enableIvv());
        assertEquals(0, internal.disableIvv());
    }

    @Test
    public void fpStatsAreForwardedUntilStopped() throws Exception {
        internal.startFPStatsListening(client);
        // hrmCapture with 1 returns 0 and also makes the stats listener receive status -26.
        assertEquals(0, internal.hrmCapture(1));
        client.events.await("status", -26);
        internal.stopFPStatsListening();
        client.events.assertQuietAfter(1000);
    }

    @Test
    public void dumpStreamIsToggled() throws Exception {
        assertEquals(0, internal.toggleDumpStream(1));
    }

    @Test
    public void imageScanAnswersTheDaemonsStatus() throws Exception {
        // The daemon's status -110 comes back unchanged.
        assertEquals(-110, internal.scanImage(new ScanParams(1)));
    }

    @Test
    public void versionInfoHoldsTheDaemonsThreeFields() throws Exception {
        String[] info = internal.getVersionInfo();
        assertEquals("MockQfpVersion", info[0]);
        assertEquals("MockSgkVersion", info[1]);
        assertEquals("MockOemVersion", info[2]);
    }

    @Test
    public void protectionFilmStatusAnswersTheDaemon() throws Exception {
        // With no scripted reply for command 142 the result is -1. A reply of -140 also gives -1,
        // while a reply of 0 passes through as 0.
        assertEquals(-1, internal.setProtectionFilmStatus(1));
        device.replies.put(142, ByteBufferUtils.getBytesFromInt(-140));
        assertEquals(-1, internal.setProtectionFilmStatus(1));
        device.replies.put(142, ByteBufferUtils.getBytesFromInt(0));
        assertEquals(0, internal.setProtectionFilmStatus(1));
    }

    @Test
    public void airImageIsCaptured() throws Exception {
        assertEquals(0, internal.captureAirImage());
    }

    @Test
    public void pffCalibrationSteps() throws Exception {
        // Both calls give -1 until their commands, 51 and 49, have a scripted reply.
        assertEquals(-1, internal.pffCalibrationOrder());
        assertEquals(-1, internal.scanPffcBgImages());
        // The reply holds two ints, and pffCalibrationOrder returns the second one, 3.
        device.replies.put(51, ByteBufferUtils.getBytesFromInt(0, 3));
        assertEquals(3, internal.pffCalibrationOrder());
        device.replies.put(49, ByteBufferUtils.getBytesFromInt(0));
        assertEquals(0, internal.scanPffcBgImages());
        device.replies.put(52, ByteBufferUtils.getBytesFromInt(0));
        assertEquals(0, internal.scanPffcFgImages());

        // 68 bytes is one 4-byte int followed by eight 8-byte doubles, all little-endian. The
        // leading int is 0, and the doubles 1.0 to 8.0 fill the result fields in order, so
        // mIQScore gets the first and psf_a4 the eighth.
        ByteBuffer results = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
        for (int i = 1; i <= 8; i++) {
            results.putDouble(i);
        }
        device.replies.put(50, ByteBufferUtils.toArrayList(results));
        PffcResults pffc = internal.processPffcFgImages(2);
        assertEquals(1.0, pffc.mIQScore, 0);
        assertEquals(2.0, pffc.mTBGFreq, 0);
        assertEquals(3.0, pffc.mRGD, 0);
        assertEquals(8.0, pffc.psf_a4, 0);
        // A reply holding only -1 yields null instead of results.
        device.replies.put(50, ByteBufferUtils.getBytesFromInt(-1));
        assertNull(internal.processPffcFgImages(2));
    }

    @Test
    public void heartRateCaptureStarts() throws Exception {
        assertEquals(0, internal.hrmCapture(2));
        internal.stopCapture();
    }

    @Test
    public void tieUntieAndTiedFingers() throws Exception {
        Enrollee primary = new Enrollee("0", false);
        assertEquals(0, internal.preTie());
        // On this interface each tie and untie step returns 0 directly.
        assertEquals(0, internal.tie(primary, new byte[69], new int[] {1, 2}));
        assertEquals(0, internal.postTie());
        assertEquals(0, internal.preUntie());
        assertEquals(0, internal.untie(primary, new byte[69], 1, new int[] {2}));
        assertEquals(0, internal.postUntie());
        assertEquals(0, internal.enumerateTiedFingers(primary));
    }

    @Test
    public void qfsSettingIsKeptByTheDaemon() throws Exception {
        // The stats listener is registered first because retrieveQfsSetting reports its value as
        // status -92 to that listener.
        internal.startFPStatsListening(client);
        assertEquals(0, internal.preUpdateQfsSetting());
        // The bytes 0x10 0x02 read little-endian give 0x0210, which is 528; the later retrieve
        // reports this value.
        assertEquals(0, internal.updateQfsSetting(new byte[69], 7, new byte[] {0x10, 0x02}));
        assertEquals(0, internal.postUpdateQfsSetting());
        assertEquals(0, internal.retrieveQfsSetting(7, new byte[8]));
        Event retrieved = client.events.await("status", -92);
        assertEquals(528, settingValue(retrieved));
        assertTrue(((byte[]) retrieved.args[1]).length > 12);
    }
}
