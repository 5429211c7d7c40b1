/*
 * Tests StateMachine's admission rules directly. It has a pool of five request ids, allows one
 * running request at a time for types other than I, and returns ids to the pool when requests
 * close. Each test builds FingerprintServiceRequests for client 1 and reads the accepted flag, the
 * result code and the id from the StateMachineResult. A last test has two threads request and
 * close in a loop, then checks that exactly five ids remain.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final StateMachine machine = new StateMachine();

    /**
     * Every request is for client 1, so getRequestByClient(2) finds nothing.
     */
    private static Request request(int req, int type) {
        return new FingerprintServiceRequest(1, req, type);
    }

    @Test
    public void fiveIdsThenTheSixthIsRefused() {
        // Ids start at 0 and count up while none are closed.
        for (int id = 0; id < 5; id++) {
            StateMachine.StateMachineResult result = machine.request(request(4, Request.REQ_TYPE_I));
            assertTrue(result.isAccepted());
            assertEquals(id, result.requestId);
        }
        StateMachine.StateMachineResult refused = machine.request(request(4, Request.REQ_TYPE_I));
        assertFalse(refused.isAccepted());
        assertEquals(StatusCode.QFP_SERVICE_REQ_EXCEED_MAX_REQUESTS.code(), refused.requestResult);
    }

    @Test
    public void secondNonTypeIRequestIsRefusedWhileOneRuns() {
        assertTrue(machine.request(request(6, Request.REQ_TYPE_III)).isAccepted());
        assertEquals(StatusCode.QFP_SERVICE_REQ_BUSY_REJECT.code(),
                machine.request(request(8, Request.REQ_TYPE_II)).requestResult);
        assertTrue(machine.request(request(4, Request.REQ_TYPE_I)).isAccepted());
        // closeRequest is given the request number 6; after that, a type II request is accepted.
        machine.closeRequest(6);
        assertTrue(machine.request(request(8, Request.REQ_TYPE_II)).isAccepted());
    }

    @Test
    public void closedIdsGoToTheBackOfThePool() {
        machine.request(request(4, Request.REQ_TYPE_I));
        Request second = request(5, Request.REQ_TYPE_I);
        machine.request(second);
        // Closing the same id twice returns it to the pool only once. Id 0 is still held, so the
        // next ids are 2, 3 and 4, then the closed id 1 from the back, and then the pool is empty.
        machine.closeRequestById(second.reqId);
        machine.closeRequestById(second.reqId);
        int[] expected = {2, 3, 4, 1};
        for (int id : expected) {
            assertEquals(id, machine.request(request(4, Request.REQ_TYPE_I)).requestId);
        }
        assertFalse(machine.request(request(4, Request.REQ_TYPE_I)).isAccepted());
        // reset frees every id and restarts the pool at 0.
        machine.reset();
        assertEquals(0, machine.request(request(4, Request.REQ_TYPE_I)).requestId);
    }

    @Test
    public void closeByRequestAndTypeLeavesTheOtherType() {
        machine.request(request(29, Request.REQ_TYPE_II));
        machine.request(request(29, Request.REQ_TYPE_I));
        machine.closeRequestByReqPlusType(29, Request.REQ_TYPE_II);
        assertEquals(1, machine.getRunningRequests().size());
        assertEquals(Request.REQ_TYPE_I, machine.getRunningRequests().get(0).reqType);
        assertEquals(1, machine.getRequestByClient(1).size());
        assertEquals(0, machine.getRequestByClient(2).size());
    }

    @Test
    public void requestsAndClosesFromTwoThreadsKeepThePool() throws Exception {
        Runnable client = () -> {
            // Each thread runs 20000 accept-and-close rounds. If ids were lost or duplicated, the
            // five final accepts and the sixth refusal would not hold.
            for (int i = 0; i < 20000; i++) {
                Request request = request(4, Request.REQ_TYPE_I);
                if (machine.request(request).isAccepted()) {
                    machine.closeRequestById(request.reqId);
                }
            }
        };
        FutureTask<Void> other = new FutureTask<>(client, null);
        new Thread(other).start();
        client.run();
        // get waits for the other thread and rethrows any failure it hit.
        other.get();
        for (int id = 0; id < 5; id++) {
            assertTrue(machine.request(request(4, Request.REQ_TYPE_I)).isAccepted());
        }
        assertFalse(machine.request(request(4, Request.REQ_TYPE_I)).isAccepted());
    }
}
