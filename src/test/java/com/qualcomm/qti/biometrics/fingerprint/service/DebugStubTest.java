/*
 * Drives IDebug through the bound stub using a callback that records each update's status, its
 * DATA array and the bundle itself. It then checks how DebugResult parses hand-built int arrays
 * into control, status and payload.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;

import java.nio.BufferUnderflowException;

/** IDebug as a client binds and calls it, and the parsing of its results. */
public class DebugStubTest extends BoundServiceTest {
    private IDebug debug;
    private final Events events = new Events();
    private final IDebugCallback callback = new IDebugCallback.Stub() {
        @Override
        public void onExecutionUpdate(int status, Bundle result) {
            // A null bundle is recorded as null in both data and bundle, which lets a test tell a
            // bundle-less update apart from one without DATA.
            events.add("update", status, result == null ? null : result.getByteArray("DATA"), result);
        }
    };

    @Before
    public void bindDebug() {
        debug = IDebug.Stub.asInterface(bind(IDebug.class));
    }

    private static Bundle input(int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("input", value);
        return bundle;
    }

    @Test
    public void debugCommandsReportUntilStoppedAndUnregistered() throws Exception {
        assertEquals(0, debug.registerDebugCallback(callback));
        debug.executeDebugCommand(0x4F, input(1));
        // Two updates in a row, each carrying 51200 bytes, show that the command keeps reporting
        // until it is stopped.
        assertEquals(51200, ((byte[]) events.await("update", 0).args[1]).length);
        assertEquals(51200, ((byte[]) events.await("update", 0).args[1]).length);
        debug.stopExecutionOfCurrentDebugCommand();
        // After the stop, an update with status 0 arrives with no bundle at all.
        assertNull(events.await("update", 0).args[2]);
        events.assertQuietAfter(1000);

        debug.executeDebugCommand(0x51, input(0));
        Event bge = events.await("update", 0);
        // This command's update carries a bundle but no DATA array.
        assertNull(bge.args[1]);
        events.assertQuietAfter(1000);

        assertEquals(0, debug.unregisterDebugCallback());
        // Once the callback is unregistered, commands still run but no updates reach the old
        // callback.
        debug.executeDebugCommand(0x51, input(0));
        events.assertQuietAfter(1000);
    }

    @Test
    public void debugResultParsesControlStatusAndPayload() {
        DebugStub.DebugResult result = new DebugStub.DebugResult(
                ByteBufferUtils.getBytesFromInt(0x50, -1, 3, 0x0C0B0A));
        assertEquals(0x50, result.control);
        assertEquals(-1, result.status);
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, result.payload);

        // A length of zero, and a negative length, both give a null payload rather than an
        // exception.
        assertNull(new DebugStub.DebugResult(ByteBufferUtils.getBytesFromInt(0x51, 0, 0)).payload);
        assertNull(new DebugStub.DebugResult(ByteBufferUtils.getBytesFromInt(0x51, 0, -4)).payload);
        try {
            // Without the length int, reading it throws BufferUnderflowException.
            new DebugStub.DebugResult(ByteBufferUtils.getBytesFromInt(0x51, 0));
            fail();
        } catch (BufferUnderflowException expected) {
        }
        try {
            // A length of 5 with only 4 bytes left throws IndexOutOfBoundsException.
            new DebugStub.DebugResult(ByteBufferUtils.getBytesFromInt(0x51, 0, 5, 0));
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
