/*
 * Debug request carrying a control id and an int input. Its type can be reset after construction,
 * which DebugStub does per control id.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

class ExecuteDebugCmdRequest extends DebugRequest {

    public int controlId;
    public int input;

    public ExecuteDebugCmdRequest(int cid, int req, int type, int ctrl,
        int input) {
        super(cid, req, type);
        controlId = ctrl;
        this.input = input;
    }

    public void setReqType(int type) {
        reqType = type;
    }

}
