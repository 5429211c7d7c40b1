/*
 * Test device that extends MockDaemon with answers a test can set. A test sets fields such as
 * matchStart, user, enrollments, liveness and the two maps, then reads back what the service sent,
 * such as matchNonce, matchCallback and fingerEvent. Setting unreachable makes match, retrieveUser
 * and getDebugData throw RemoteException, which exercises the service's failure paths. Keys
 * missing from either map fall through to MockDaemon's answers.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * The test's device: MockDaemon, answering as a HAL would where MockDaemon gives no answer.
 */
class DeviceDaemon extends MockDaemon {
    /**
     * Volatile because the service thread sets it and the test thread reads it to send a match as
     * the device.
     */
    volatile IQtiExtendedFingerprintCallback matchCallback;
    int matchStart;
    ArrayList<Byte> matchNonce;
    Byte liveness;
    ArrayList<String> enrollments;
    String user;
    /**
     * Stays -1 until a call arrives; disableFingerEvent sets 0, so -1 means neither call was made.
     */
    int fingerEvent = -1;
    /** Set when the device answers match, retrieveUser and getDebugData with RemoteException. */
    volatile boolean unreachable;
    /** Debug data by key. */
    final Map<String, ArrayList<Byte>> debugData = new HashMap<>();
    /** Replies to processRequest, by command, or by control for command 119. */
    final Map<Integer, ArrayList<Byte>> replies = new HashMap<>();

    @Override
    public int match(IQtiExtendedFingerprintCallback cb, int timeout, String userId,
            ArrayList<Byte> nonce, String appName, int option) throws RemoteException {
        if (unreachable) {
            throw new RemoteException();
        }
        matchCallback = cb;
        matchNonce = nonce;
        // Returned as match's result, which is 0 unless a test changes it.
        return matchStart;
    }

    @Override
    public int setLivenessEnabled(ArrayList<Byte> token, byte enabled) {
        liveness = enabled;
        return 0;
    }

    @Override
    public byte getLivenessEnabled(ArrayList<Byte> token) {
        // A null value means liveness was never set, and it is reported as 0.
        return liveness == null ? 0 : liveness;
    }

    @Override
    public ArrayList<String> enumEnrollments() {
        return enrollments;
    }

    @Override
    public String retrieveUser(long deviceId) throws RemoteException {
        if (unreachable) {
            throw new RemoteException();
        }
        return user;
    }

    @Override
    public int enableFingerEvent(int keycode) {
        fingerEvent = keycode;
        return 0;
    }

    @Override
    public int disableFingerEvent() {
        fingerEvent = 0;
        return 0;
    }

    @Override
    public ArrayList<Byte> getDebugData(String key) throws RemoteException {
        if (unreachable) {
            throw new RemoteException();
        }
        // containsKey is used so that a key mapped to null answers null instead of falling through
        // to MockDaemon.
        return debugData.containsKey(key) ? debugData.get(key) : super.getDebugData(key);
    }

    @Override
    public synchronized ArrayList<Byte> processRequest(ArrayList<Byte> request) throws RemoteException {
        ByteBuffer buffer = ByteBufferUtils.toByteBuffer(request);
        // For example, a request whose first int is 119 and second int is 5 is looked up under 5,
        // while one starting with 7 is looked up under 7. A request with first int 119 but shorter
        // than 8 bytes throws.
        int key = buffer.getInt(0) == 119 ? buffer.getInt(4) : buffer.getInt(0);
        return replies.containsKey(key) ? replies.get(key) : super.processRequest(request);
    }
}
