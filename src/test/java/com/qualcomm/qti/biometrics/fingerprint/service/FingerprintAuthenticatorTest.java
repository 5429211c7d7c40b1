/*
 * Exercises IFingerprintAuthenticator against a DeviceDaemon. The test plays the device by calling
 * the match callback the daemon captured. The listener records results, cancels and enrollment
 * statuses for Events.await, keyed by their first argument.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** IFingerprintAuthenticator as a client binds and calls it. */
public class FingerprintAuthenticatorTest extends BoundServiceTest {
    private IFingerprintAuthenticator authenticator;
    private DeviceDaemon device;
    private final Events events = new Events();
    private final IFingerprintAuthenticatorListener listener = new IFingerprintAuthenticatorListener.Stub() {
        @Override
        public void onUserVerificationResult(byte[] nonce, int result, String name, long userId,
                int entityId, byte[] data) {
            // The result code goes first so that await("result", code) can match on it.
            events.add("result", result, nonce, name, userId, entityId, data);
        }

        @Override
        public void onCancel(byte[] nonce) {
            // The nonce length goes first, so await("cancel", 2) matches the two-byte nonce.
            events.add("cancel", nonce.length, nonce);
        }

        @Override
        public void onEnrollmentStatus(long deviceId, boolean hasEnrollment) {
            // deviceId is cast to int because Event.code reads the first argument as an Integer.
            events.add("enrollment", (int) deviceId, hasEnrollment);
        }
    };

    @Override
    MockDaemon newDaemon() {
        // Stores the same DeviceDaemon in device, so the base class and this test share one
        // object.
        return device = new DeviceDaemon();
    }

    @Before
    public void bindAuthenticator() {
        authenticator = IFingerprintAuthenticator.Stub.asInterface(bind(IFingerprintAuthenticator.class));
    }

    @Test
    public void verifyUserReportsTheMatchAndCancelReachesTheListener() throws Exception {
        byte[] nonce = {4, 2};
        assertEquals(0, authenticator.verifyUserExt(nonce, "app", 0, listener));
        // The nonce reaches the daemon as a list of the same bytes.
        assertEquals(bytes(4, 2), device.matchNonce);
        // A match with fingerId 5 and keyId 99 reaches the listener as result 0, with name "qfp",
        // userId 99, entityId 5 and the result bytes 7, 8 as data.
        device.matchCallback.onMatch(5, "0", 99L, bytes(7, 8), bytes());
        Event result = events.await("result", 0);
        assertArrayEquals(nonce, (byte[]) result.args[1]);
        assertEquals("qfp", result.args[2]);
        assertEquals(99L, result.args[3]);
        assertEquals(5, result.args[4]);
        assertArrayEquals(new byte[] {7, 8}, (byte[]) result.args[5]);

        authenticator.verifyUserExt(nonce, "app", 0, listener);
        // A fingerId of 0 is reported as result 1.
        device.matchCallback.onMatch(0, "0", 99L, bytes(), bytes());
        events.await("result", 1);

        // A nonzero value returned by match, here -3, reaches the listener as the result.
        device.matchStart = -3;
        authenticator.verifyUserExt(nonce, "app", 0, listener);
        events.await("result", -3);
        device.unreachable = true;
        // When match throws, verifyUserExt still returns 0 and the listener receives result 1.
        assertEquals(0, authenticator.verifyUserExt(nonce, "app", 0, listener));
        events.await("result", 1);
        device.unreachable = false;
        // A null listener makes verifyUserExt return 1.
        assertEquals(1, authenticator.verifyUserExt(nonce, "app", 0, null));

        assertEquals(0, authenticator.cancel(nonce, listener));
        assertArrayEquals(nonce, (byte[]) events.await("cancel", 2).args[1]);
    }

    @Test
    public void enrollmentStatusFollowsTheDaemonsUser() throws Exception {
        authenticator.getEnrollmentStatus(8, listener);
        // A null user means no enrollment, user "0" means enrolled, and a RemoteException from
        // retrieveUser reports false.
        assertEquals(false, events.await("enrollment", 8).args[1]);
        device.user = "0";
        authenticator.getEnrollmentStatus(8, listener);
        assertEquals(true, events.await("enrollment", 8).args[1]);
        device.unreachable = true;
        authenticator.getEnrollmentStatus(8, listener);
        assertEquals(false, events.await("enrollment", 8).args[1]);
    }
}
