package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.Bundle;

interface IDebugCallback {
    void onExecutionUpdate(int status, in Bundle result);
}
