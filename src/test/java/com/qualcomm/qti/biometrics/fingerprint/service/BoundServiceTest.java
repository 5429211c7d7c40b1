/*
 * Base class for the service tests. Before each test it builds a daemon through newDaemon, then
 * creates FingerprintService under Robolectric. bind fetches a stub by interface name, the same
 * way a client intent does. Events records callbacks that arrive on binder threads into a blocking
 * queue, so a test can wait for one kind of event within a ten-second limit. RecordingCallback and
 * CallbackDaemon feed those events in, and settingValue and bytes build or read raw byte payloads.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * Creates FingerprintService in Robolectric on a fresh daemon, and binds its interfaces the way a
 * client does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoundServiceTest {
    /**
     * This limit applies to each await call as a whole, not to each event polled inside it.
     */
    static final long WAIT_SECONDS = 10;

    FingerprintService service;
    MockDaemon daemon;

    /** The device: MockDaemon, or a subclass that answers where MockDaemon gives no answer. */
    MockDaemon newDaemon() {
        return new MockDaemon();
    }

    @Before
    public void createService() {
        // The daemon is built before the service so that, as the newest MockDaemon, it is the one
        // the service falls back to when no HAL is registered.
        daemon = newDaemon();
        service = Robolectric.buildService(FingerprintService.class).create().get();
    }

    IBinder bind(Class<?> iface) {
        // The interface's class name serves as the intent action, which onBind matches against
        // each stub's descriptor. assertNotNull fails the test when no stub answers.
        IBinder binder = service.onBind(new Intent(iface.getName()));
        assertNotNull(binder);
        return binder;
    }

    /** One event that reached a client: its kind and its arguments. */
    static class Event {
        final String kind;
        final Object[] args;

        Event(String kind, Object... args) {
            this.kind = kind;
            this.args = args;
        }

        int code() {
            // Assumes the first argument is an Integer; any other type throws ClassCastException.
            return (Integer) args[0];
        }

        @Override
        public String toString() {
            return kind + Arrays.deepToString(args);
        }
    }

    /** Events in the order they arrived, waited for with a timeout. */
    static class Events {
        final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

        void add(String kind, Object... args) {
            queue.add(new Event(kind, args));
        }

        /** The next event of this kind, skipping the others. */
        Event await(String kind) throws InterruptedException {
            return await(kind, null);
        }

        /** The next event of this kind whose first argument is code, skipping the others. */
        Event await(String kind, Integer code) throws InterruptedException {
            // The deadline is shared across skipped events. For example, if unwanted events keep
            // arriving for 9 of the 10 seconds, only 1 second is left for the wanted one.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
            // poll returns null once the deadline passes, which ends the loop and throws an
            // AssertionError naming the kind and code.
            for (Event e = poll(end); e != null; e = poll(end)) {
                // A null code accepts any first argument.
                if (e.kind.equals(kind) && (code == null || e.code() == code)) {
                    return e;
                }
            }
            throw new AssertionError("no " + kind + " " + code);
        }

        /** Lets events in flight land, drops them, and checks that none follows within millis. */
        void assertQuietAfter(long millis) throws InterruptedException {
            // The 300 ms sleep lets events already in flight arrive before the clear, so only
            // events posted after that point count against the quiet period.
            Thread.sleep(300);
            queue.clear();
            Event e = queue.poll(millis, TimeUnit.MILLISECONDS);
            assertNull(e);
        }

        private Event poll(long end) throws InterruptedException {
            // Once the deadline has passed, the remaining time is negative and poll returns
            // immediately with whatever is queued, or null.
            return queue.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }

    /** A client's IQtiFingerprintCallback that records what reaches it. */
    static class RecordingCallback extends IQtiFingerprintCallback.Stub {
        final Events events = new Events();

        @Override
        public void onError(int error) {
            events.add("error", error);
        }

        @Override
        public void onStatus(int status, byte[] extension) {
            events.add("status", status, extension);
        }

        @Override
        public void onCapture(int width, int height, byte[] image) {
            events.add("capture", width, height, image);
        }

        @Override
        public void onCaptureDebugData(DebugData[] data) {
            // The array length is recorded first so that await("debugData", n) matches on the
            // number of entries.
            events.add("debugData", data.length, data);
        }

        @Override
        public void onMatch(int fingerId, String groupId, long keyId, byte[] result, byte[] token) {
            events.add("match", fingerId, groupId, keyId, result, token);
        }
    }

    /** A daemon that keeps the callback the service registers, to send events as the device. */
    static class CallbackDaemon extends MockDaemon {
        volatile IQtiExtendedFingerprintCallback callback;

        @Override
        public int retrieveDebugData(IQtiExtendedFingerprintCallback cb) throws android.os.RemoteException {
            // Keeps the callback, then delegates so MockDaemon still answers the call as usual.
            callback = cb;
            return super.retrieveDebugData(cb);
        }
    }

    /** The setting value in a QFS setting status: the int at byte 8, little-endian. */
    static int settingValue(Event status) {
        // args[1] is the extension array. getInt(8) reads bytes 8 to 11, so a shorter array throws
        // IndexOutOfBoundsException. For example, bytes 8 to 11 of 02 00 00 00 give 2.
        return ByteBuffer.wrap((byte[]) status.args[1]).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    static ArrayList<Byte> bytes(int... values) {
        ArrayList<Byte> list = new ArrayList<>();
        for (int v : values) {
            // The cast keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
            list.add((byte) v);
        }
        return list;
    }
}
