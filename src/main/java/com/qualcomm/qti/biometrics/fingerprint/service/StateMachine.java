/*
 * Admits service requests against a fixed pool of five ids and tracks the admitted ones until they
 * are closed. request takes the next free id from a FIFO queue, stamps it on the Request and
 * stores it in runningReqs. Every close path ends in closeRequestById, which removes the entry and
 * puts the id back at the tail. All public methods are synchronized on the instance, so the queue
 * and the map always change together.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StateMachine {
    private static final String TAG = "qfp-service.StateMachine";
    protected Map<Integer, Request> runningReqs;
    private Queue<Integer> reqIds;
    /**
     * Maps a running request code to the codes allowed alongside it. populateWhitelists adds no
     * entries, so a non-type-I request is let in only when nothing runs or every running request
     * is type I.
     */
    private static Map<Integer, List<Integer>> whitelists = new HashMap<>();
    private static final int MAX_REQ_ALLOWED = 5;

    static void populateWhitelists() {
    }

    static {
        populateWhitelists();
    }

    public StateMachine() {
        reqIds = new LinkedList<>();
        for (int i = 0 ; i < MAX_REQ_ALLOWED ; i++) {
            reqIds.add(i);
        }
        runningReqs = new HashMap<>();
    }

    /* Type I requests are always accepted while ids remain; others only if whitelisted against running ones */
    public synchronized StateMachineResult request(Request reqObj) {
        if ((reqIds == null || reqIds.isEmpty())) {
            Log.d(TAG, "Request rejected " + StatusCode.QFP_SERVICE_REQ_EXCEED_MAX_REQUESTS);
            return new StateMachineResult(StatusCode.QFP_SERVICE_REQ_EXCEED_MAX_REQUESTS.code(), 0);
        } else if (!runningReqs.isEmpty() && (reqObj.reqType != Request.REQ_TYPE_I)
                && !whitelisted(reqObj)) {
            Log.d(TAG, "Request rejected " + StatusCode.QFP_SERVICE_REQ_BUSY_REJECT);
            printRunningReqs();
            return new StateMachineResult(StatusCode.QFP_SERVICE_REQ_BUSY_REJECT.code(), 0);
        }
        // Ids are taken from the head and returned to the tail. After three accepts the queue is
        // [3, 4]. Closing id 1 makes it [3, 4, 1], so the next accepted request gets 3.
        int reqId = reqIds.remove();
        reqObj.setRequestId(reqId);
        runningReqs.put(reqId, reqObj);
        Log.d(TAG, String.format("Add request, id %d %s", reqId, Request.ReqEnum.values()[reqObj.req]));
        printRunningReqs();

        return new StateMachineResult(StatusCode.QFP_SERVICE_REQ_ACCEPT.code(), reqId);
    }

    /**
     * Returns true only if each running non-type-I request lists the new code in its whitelist
     * entry. A running code with no entry blocks everything except type I.
     */
    private boolean whitelisted(Request reqObj) {
        for (Request running : runningReqs.values()) {
            if (running.reqType == Request.REQ_TYPE_I) {
                continue;
            }
            List<Integer> permittedReq = whitelists.get(running.req);
            if (permittedReq != null && permittedReq.contains(reqObj.req)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns a fresh list, so the caller may keep or change it without touching the running map.
     */
    public synchronized List<Request> getRequestByClient(int client) {
        List<Request> ret = new ArrayList<>();
        for (Request q : runningReqs.values()) {
            if (q.clientId == client) {
                ret.add(q);
            }
        }
        return ret;
    }

    /**
     * Closes every running request with the given code, whatever its client or type.
     */
    public synchronized void closeRequest(int req) {
        List<Integer> removeIds = new ArrayList<>();
        for (Request q: runningReqs.values()){
            if (q.req == req) {
                removeIds.add(q.reqId);
            }
        }
        // Ids are gathered first and closed afterwards. closeRequestById removes from runningReqs,
        // which would throw ConcurrentModificationException during the iteration over its values.
        for (int reqId: removeIds) {
            closeRequestById(reqId);
        }
    }

    /**
     * This method is not synchronized itself and is called only from synchronized methods that
     * already hold the lock. HashMap order means the listing comes out in no fixed order.
     */
    private void printRunningReqs() {
        StringBuilder sb = new StringBuilder();
        sb.append("Current requests: ");
        for (Request q : runningReqs.values()) {
            sb.append(String.format("[%d] %s(%d) ", q.reqId, Request.ReqEnum.values()[q.req], q.req));
        }
        Log.d(TAG, sb.toString());
    }

    public synchronized void closeRequestById(int reqId) {
        // Unknown ids are ignored, so closing the same id twice cannot put it in the pool twice.
        if (!runningReqs.containsKey(reqId)) {
            return;
        }
        Request reqObj = runningReqs.remove(reqId);
        Log.d(TAG, String.format("closeRequestById: [%d] %s", reqId, reqObj != null ? Request.ReqEnum.values()[reqObj.req] : null));
        reqIds.add(reqId);
        printRunningReqs();
    }

    /**
     * Works like closeRequest, but closes only requests whose type also matches.
     */
    public synchronized void closeRequestByReqPlusType(int req, int type) {
        List<Integer> removeIds = new ArrayList<>();
        for (Request q: runningReqs.values()){
            if (q.req == req && q.reqType == type) {
                removeIds.add(q.reqId);
            }
        }
        for (int reqId: removeIds) {
            closeRequestById(reqId);
        }
    }

    /**
     * Forgets all running requests and refills the pool with ids 0 to 4 in order, without calling
     * any close method.
     */
    public synchronized void reset(){
        Log.d(TAG, "reset");
        reqIds = new LinkedList<>();
        for (int i = 0 ; i < MAX_REQ_ALLOWED ; i++)
            reqIds.add(i);

        runningReqs = new HashMap<>();
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    protected synchronized List<Request> getRunningRequests(){
        return new ArrayList<>(runningReqs.values());
    }

    /**
     * Holds the outcome of request: requestResult is a StatusCode value, and requestId is
     * meaningful only when isAccepted is true.
     */
    static class StateMachineResult {
        public int requestId;
        public int requestResult;
        public boolean isAccepted() {
            return (requestResult == StatusCode.QFP_SERVICE_REQ_ACCEPT.code());
        }
        public StateMachineResult(int result, int id) {
            requestId = id;
            requestResult = result;
        }
    }
}
