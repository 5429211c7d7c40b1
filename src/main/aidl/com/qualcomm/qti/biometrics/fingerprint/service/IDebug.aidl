package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Bundle;
import com.qualcomm.qti.biometrics.fingerprint.service.IDebugCallback;

interface IDebug {
    int registerDebugCallback(IDebugCallback cb);
    int unregisterDebugCallback();
    void executeDebugCommand(int controlId, in Bundle input);
    void stopExecutionOfCurrentDebugCommand();
}
