/*
 * Checks when RequestHandler drops requests from its running list. This happens when a stop
 * request ends what it stops, when a request fails, on daemon status callbacks and when a client
 * dies. Requests are built from a client id, a request number and a type, then passed straight to
 * handleRequest. Each test counts getRunningRequests after its steps.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The closing rules of RequestHandler, with MockDaemon as the device. */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    private final RequestHandler handler = new RequestHandler();
    private final BoundServiceTest.RecordingCallback client = new BoundServiceTest.RecordingCallback();

    @Before
    public void freshDaemon() {
        new MockDaemon();
    }

    /**
     * The parameter client is the client id, while this.client is the callback that receives the
     * events.
     */
    private int send(int client, int req, int type) {
        QtiFingerprintServiceRequest request = new QtiFingerprintServiceRequest(client, req, type);
        request.setClientCallback(this.client);
        return handler.handleRequest(request);
    }

    private int running() {
        return handler.getRunningRequests().size();
    }

    @Test
    public void stopRequestsCloseWhatTheyStop() {
        StartLiveCaptureReq capture = new StartLiveCaptureReq(1, 0, Request.REQ_TYPE_III, 0);
        assertEquals(0, handler.handleRequest(capture));
        assertEquals(1, running());
        assertEquals(0, send(1, 1, Request.REQ_TYPE_I));
        assertEquals(0, running());

        assertEquals(0, send(1, 6, Request.REQ_TYPE_III));
        assertEquals(1, running());
        // Likewise, request 7 ends request 6.
        assertEquals(0, send(1, 7, Request.REQ_TYPE_I));
        assertEquals(0, running());
    }

    @Test
    public void failedRequestIsClosed() {
        // Stylus request 41 fails, and it is still removed from the running list.
        assertNotEquals(0, handler.handleRequest(new StylusRequest(1, 41, Request.REQ_TYPE_III)));
        assertEquals(0, running());
    }

    @Test
    public void daemonStatusesCloseTheirRequests() throws Exception {
        // An empty subclass is enough to get the handler's inherited status handling.
        RequestHandler.BaseDaemonCallback daemonCallback = handler.new BaseDaemonCallback() {
        };
        assertEquals(0, send(1, 8, Request.REQ_TYPE_II));
        // Status -95 leaves request 8 running; -93 closes it.
        daemonCallback.onStatus(-95, new ArrayList<>());
        assertEquals(1, running());
        daemonCallback.onStatus(-93, new ArrayList<>());
        assertEquals(0, running());

        assertEquals(0, send(1, 15, Request.REQ_TYPE_II));
        // Status -89 closes request 15.
        daemonCallback.onStatus(-89, new ArrayList<>());
        assertEquals(0, running());

        assertEquals(0, handler.handleRequest(new StylusRequest(1, 40, Request.REQ_TYPE_II)));
        daemonCallback.onStatus(-87, new ArrayList<>());
        assertEquals(0, handler.handleRequest(new StylusRequest(1, 41, Request.REQ_TYPE_III)));
        daemonCallback.onStatus(-87, new ArrayList<>());
        assertEquals(1, running());
        assertEquals(0, handler.handleRequest(new StylusRequest(1, 43, Request.REQ_TYPE_I)));
        assertEquals(0, running());
    }

    @Test
    public void clientDeathStopsItsLiveCapture() throws Exception {
        StartLiveCaptureReq capture = new StartLiveCaptureReq(1, 0, Request.REQ_TYPE_III, 0);
        capture.setClientCallback(client);
        assertEquals(0, handler.handleRequest(capture));
        client.events.await("capture");
        // Cancelling client 1 stops its capture, and no frames follow.
        handler.cancelByClient(1);
        assertEquals(0, running());
        client.events.assertQuietAfter(600);
    }

    @Test
    public void clientDeathCancelsOtherWorkAndResets() throws Exception {
        assertEquals(0, send(0, 2, Request.REQ_TYPE_I));
        assertEquals(0, send(2, 6, Request.REQ_TYPE_III));
        client.events.await("status", -26);
        // Client 3 sent nothing, so cancelling it leaves client 2's request 6 running. Cancelling
        // client 2 removes that request, and its statuses stop.
        handler.cancelByClient(3);
        assertEquals(1, running());
        handler.cancelByClient(2);
        assertEquals(0, running());
        client.events.assertQuietAfter(1000);
    }
}
