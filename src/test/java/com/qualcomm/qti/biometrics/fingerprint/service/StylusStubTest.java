/*
 * Binds IStylus with a listener that records statuses and touch events, then checks their order
 * across init, draw and deinit. A second test runs StylusStatusInfo.toStylusStatusDetail over a
 * table of command, status and subcommand, and checks the status and info each case maps to.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

/** IStylus as a client binds and calls it, and the mapping of its statuses. */
public class StylusStubTest extends BoundServiceTest {
    private final Events events = new Events();
    /**
     * Each touch in a list becomes its own event named touch, carrying action, x and y.
     */
    private final IStylusListener listener = new IStylusListener.Stub() {
        @Override
        public void onStatus(int status, int info) {
            events.add("status", status, info);
        }

        @Override
        public void onTouch(List<IStylusEvent> touches) {
            for (IStylusEvent touch : touches) {
                events.add("touch", touch.mAction, touch.mX, touch.mY);
            }
        }
    };

    @Test
    public void drawSendsTouchesDownMoveUpUntilDeinit() throws Exception {
        IStylus stylus = IStylus.Stub.asInterface(bind(IStylus.class));
        assertEquals(0, stylus.registerListener(listener));
        stylus.init();
        assertEquals(0, (int) events.await("status", 0).args[1]);
        stylus.forceSBGE();
        stylus.draw();
        // The first draw after forceSBGE reports status -1 with info -1, then status 0 with info
        // 1. The next draw reports info 2.
        assertEquals(-1, (int) events.await("status", -1).args[1]);
        assertEquals(1, (int) events.await("status", 0).args[1]);
        stylus.draw();
        assertEquals(2, (int) events.await("status", 0).args[1]);
        // Touches arrive as action 1, then 2, then 0, and the last one has x and y of -1.
        Event down = events.await("touch", 1);
        assertEquals(293, down.args[1]);
        events.await("touch", 2);
        Event up = events.await("touch", 0);
        assertArrayEquals(new Object[] {0, -1, -1}, up.args);
        stylus.deinit();
        events.assertQuietAfter(500);
        stylus.unregisterListener();
    }

    @Test
    public void statusDetailsMapCommandAndStatus() {
        int[][] cases = {
                // command, status, subcommand -> status, info
                {410, 0, 0, 0, 0}, {411, 0, 1, 0, 2}, {412, 0, 0, 0, 1},
                {410, -130, 0, -1, -3}, {411, -110, 1, -1, -2}, {412, -120, 0, -1, -2},
                {412, -5, 0, -1, -1},
        };
        // Status 0 maps to 0, with info set by command and subcommand. Nonzero statuses map to -1,
        // with info -3, -2 or -1.
        for (int[] c : cases) {
            StylusStub.StylusStatusInfo info = StylusStub.StylusStatusInfo.toStylusStatusDetail(c[0], c[1], c[2]);
            assertArrayEquals(new int[] {c[3], c[4]}, new int[] {info.status, info.info});
        }
        // Subcommand 2 under 411, and command 413, have no mapping and give null.
        assertNull(StylusStub.StylusStatusInfo.toStylusStatusDetail(411, 0, 2));
        assertNull(StylusStub.StylusStatusInfo.toStylusStatusDetail(413, 0, 0));
    }
}
