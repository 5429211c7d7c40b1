/*
 * Binds IQtiFingerprintExternal through BoundServiceTest and checks that each call answers with
 * what a DeviceDaemon holds or records. The overriding newDaemon gives the daemon to the base
 * class and also keeps it in the device field. Tests can therefore change the daemon's state
 * directly and then see the change through the bound interface.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IQtiFingerprintExternal as a client binds and calls it. */
public class QtiFingerprintExternalTest extends BoundServiceTest {
    private IQtiFingerprintExternal external;
    private DeviceDaemon device;

    @Override
    MockDaemon newDaemon() {
        return device = new DeviceDaemon();
    }

    @Before
    public void bindExternal() {
        external = IQtiFingerprintExternal.Stub.asInterface(bind(IQtiFingerprintExternal.class));
    }

    @Test
    public void frameworkInfoComesFromTheDaemon() throws Exception {
        FrameworkInfo info = external.getFrameworkInfo();
        assertEquals(Arrays.asList(1), info.mVersion);
        assertEquals("MockCapabilities", info.mCapabilities);
    }

    @Test
    public void enrollmentsAndTheirRecords() throws Exception {
        assertTrue(external.getEnrollments().isEmpty());
        // The first getEnrollments found no entries. Swapping in a new list afterwards shows that
        // each call reads the daemon again instead of keeping the earlier empty answer.
        device.enrollments = new ArrayList<>(Arrays.asList("3", "4"));
        List<Enrollee> enrollees = external.getEnrollments();
        assertEquals(2, enrollees.size());
        assertEquals("4", enrollees.get(1).mEnrolleeId);
        // Plain string ids come back as Enrollees with mIsAdmin false.
        assertFalse(enrollees.get(1).mIsAdmin);

        // The record echoes the enrollee passed in, and lists two fingers; the second one has id
        // 1.
        EnrollRecord record = external.getEnrollRecord(new Enrollee("0", false));
        assertEquals("0", record.mEnrollee.mEnrolleeId);
        assertEquals(2, record.mFingers.size());
        assertEquals(1, record.mFingers.get(1).mFingerId);
    }

    @Test
    public void livenessReachesTheDaemonAsAByte() throws Exception {
        assertFalse(external.getLivenessEnabled(new byte[4]));
        external.setLivenessEnabled(new byte[4], true);
        // The boolean true reaches the daemon as the byte 1, and the getter reads it back from
        // there.
        assertEquals(Byte.valueOf((byte) 1), device.liveness);
        assertTrue(external.getLivenessEnabled(new byte[4]));
        external.setLivenessEnabled(new byte[4], false);
        assertFalse(external.getLivenessEnabled(new byte[4]));
    }

    @Test
    public void passThroughsAnswerTheDaemonsCodes() throws Exception {
        assertEquals(0, external.pauseEnrollment());
        assertEquals(0, external.resumeEnrollment());
        assertEquals(0, external.enableFingerDetect());
        assertEquals(0, external.disableFingerDetect());
        assertEquals(0, external.skipFingerDetect());
        // The value is checked by reading it back through the same interface.
        external.setConfigValue("K", "V");
        assertEquals("V", external.getConfigValue("K"));
    }
}
