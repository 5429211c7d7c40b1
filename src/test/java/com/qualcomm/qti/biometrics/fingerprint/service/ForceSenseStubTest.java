/*
 * Drives IForceSense through its bound stub with a listener that records statuses and sensed
 * samples. Each test registers the listener first, and the After step stops sensing and
 * calibration so daemon threads from one test do not post into the next. The last test feeds raw
 * daemon status buffers straight into ForceSenseExtendedCallback and checks the status and detail
 * each one maps to.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** IForceSense as a client binds and calls it, and the mapping of its statuses. */
public class ForceSenseStubTest extends BoundServiceTest {
    private IForceSense forceSense;
    private final Events events = new Events();
    private final IForceSenseListener listener = new IForceSenseListener.Stub() {
        @Override
        public void onStatus(int status, int detail) {
            events.add("status", status, detail);
        }

        @Override
        public void onSensed(List<ForceSenseData> data) {
            // The first sample's force type keys the event: the tests read type 0 as background
            // and type 1 as foreground. An empty list would throw here.
            events.add("sensed", data.get(0).getForceType(), data);
        }
    };

    @Before
    public void bindAndRegister() throws Exception {
        forceSense = IForceSense.Stub.asInterface(bind(IForceSense.class));
        assertEquals(0, forceSense.registerListener(listener));
    }

    @After
    public void stopDaemonThreads() throws Exception {
        forceSense.stopForcesense();
        forceSense.stopForcesenseCal();
    }

    /** The next status, skipping sensed data. */
    private int[] nextStatus() throws InterruptedException {
        Event status = events.await("status");
        // Returns the pair {status, detail}.
        return new int[] {status.code(), (Integer) status.args[1]};
    }

    @SuppressWarnings("unchecked")
    private List<ForceSenseData> sensed(int forceType) throws InterruptedException {
        return (List<ForceSenseData>) events.await("sensed", forceType).args[1];
    }

    @Test
    public void forceSensingSendsBackgroundThenForegroundSamples() throws Exception {
        forceSense.startForcesense();
        // Starting force sensing reports status 0 with detail 6, followed by background samples
        // with 8 forces and 4 temperatures each.
        assertArrayEquals(new int[] {0, 6}, nextStatus());
        ForceSenseData background = sensed(0).get(0);
        assertEquals(8, background.getForces().size());
        assertEquals(4, background.getTemperatures().size());

        // One touch event brings a batch of 20 type 1 samples.
        forceSense.setTouchEvent(Collections.singletonList(new ForceSenseTouchEvent(0, 1, 10, 20, 5L)));
        assertEquals(20, sensed(1).size());
        forceSense.stopForcesense();
        // Samples and statuses already queued before the stop are skipped until the first detail 7
        // arrives.
        while (nextStatus()[1] != 7) {
            continue;
        }
        // The mode-off status follows the deinit, and force sensing starts again.
        assertArrayEquals(new int[] {0, 7}, nextStatus());
        forceSense.startForcesense();
        assertArrayEquals(new int[] {0, 6}, nextStatus());
        forceSense.unregisterListener();
        // After unregistering, nothing reaches the listener even though sensing was started again;
        // the After step stops it.
        events.assertQuietAfter(500);
    }

    @Test
    public void backgroundCommandsReportTheDaemonsAnswer() throws Exception {
        forceSense.forceSenseBge();
        assertEquals(10, (int) events.await("status", -1).args[1]);
        forceSense.forceSenseDeleteBge();
        assertEquals(10, (int) events.await("status", -1).args[1]);
    }

    @Test
    public void calibrationStepsReportEachStage() throws Exception {
        forceSense.startForcesenseCal();
        // Calibration start reports detail 10 and then detail 6.
        assertArrayEquals(new int[] {0, 10}, nextStatus());
        assertArrayEquals(new int[] {0, 6}, nextStatus());
        // startCalBG(1, 300, 0) brings 100 type 0 samples.
        forceSense.startCalBG(1, 300, 0);
        List<ForceSenseData> background = sensed(0);
        assertEquals(100, background.size());
        forceSense.startCalFG(1, 300, 0);
        List<ForceSenseData> foreground = sensed(1);
        assertEquals(100, foreground.size());
        // Each foreground force at index 1 equals the background value plus 300, the second
        // argument of startCalFG.
        assertEquals(background.get(0).getForces().get(1) + 300,
                (int) foreground.get(0).getForces().get(1));
        forceSense.startCalGenerate();
        assertArrayEquals(new int[] {0, 11}, nextStatus());
        Thread.sleep(100);
        forceSense.startCalCommit();
        // Commit reports detail 12 and clear cache reports detail 7, each with status 0.
        assertArrayEquals(new int[] {0, 12}, nextStatus());
        forceSense.startCalClearCache();
        assertArrayEquals(new int[] {0, 7}, nextStatus());
        forceSense.stopForcesenseCal();
        events.assertQuietAfter(500);
    }

    @Test
    public void calibrationWaitingForAStageEndsOnClearCacheOrStop() throws Exception {
        forceSense.startForcesenseCal();
        assertArrayEquals(new int[] {0, 10}, nextStatus());
        assertArrayEquals(new int[] {0, 6}, nextStatus());
        // Each pause lets the calibration thread park in wait, or end.
        Thread.sleep(100);
        forceSense.startCalClearCache();
        assertArrayEquals(new int[] {0, 7}, nextStatus());
        Thread.sleep(100);
        forceSense.startForcesenseCal();
        assertArrayEquals(new int[] {0, 10}, nextStatus());
        assertArrayEquals(new int[] {0, 6}, nextStatus());
        Thread.sleep(100);
        forceSense.stopForcesenseCal();
        Thread.sleep(100);
        // With calibration ended, the daemon echoes the stage at once.
        forceSense.startCalGenerate();
        assertArrayEquals(new int[] {0, 11}, nextStatus());
    }

    @Test
    public void daemonStatusesMapToStatusAndDetail() throws Exception {
        ForceSenseStub stub = (ForceSenseStub) bind(IForceSense.class);
        // The callback is bound to the stub, so statuses fed into it reach the listener registered
        // in bindAndRegister.
        ForceSenseStub.ForceSenseExtendedCallback daemon = stub.new ForceSenseExtendedCallback(0);
        // Worked rows: {0x13a, 0, 2, 1} maps to status 0 with detail 6, while the same row with
        // extra 0 maps to detail 7. A status of -110 or -120 maps to status -1 with detail -1.
        int[][] cases = {
                // cmd, status, stage or subcommand, extra -> status, detail
                {0x13a, 0, 2, 1, 0, 6}, {0x13a, 0, 2, 0, 0, 7}, {0x13a, 0, 2, 3, 0, 10},
                {0x13a, -1, 2, 1, -1, -2},
                {0x13c, 0, 1, 2, 0, 1}, {0x13c, -1, 1, 2, -1, 10}, {0x13c, 0, 5, 5, 0, 7},
                {0x13c, 0, 3, 4, 0, 2}, {0x13c, 0, 3, 3, 0, 3}, {0x13c, -1, 4, 4, -1, -3},
                {0x13f, 0, 1, 0, 0, 6}, {0x13f, 0, 4, -0x28, -1, -5}, {0x13f, 0, 5, -0x28, -1, -6},
                {0x13f, 0, 4, 0, 0, 11}, {0x13f, 0, 6, 0, 0, 7}, {0x13f, -1, 4, 0, -1, -7},
                {0x13f, -1, 5, 0, -1, -8}, {0x13f, -1, 2, 0, -1, -3},
                {0x197, 0, 0, 0, 0, 8}, {0x197, -1, 0, 0, -1, 8}, {0x198, -1, 0, 0, -1, 9},
                {0x197, -110, 0, 0, -1, -1}, {0x13f, -120, 1, 0, -1, -1},
        };
        for (int[] c : cases) {
            // Each row becomes a buffer of four ints: command, status, stage or subcommand, and
            // extra.
            daemon.onStatus(-86, ByteBufferUtils.getBytesFromInt(c[0], c[1], c[2], c[3]));
            int[] status = nextStatus();
            // The failure message names the row as command/status/stage.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[4] + "," + c[5], status[0] + "," + status[1]);
        }
        // A daemon error of 2 reaches the listener as status -2 with detail 10.
        daemon.onError(2);
        assertEquals(10, (int) events.await("status", -2).args[1]);
    }
}
