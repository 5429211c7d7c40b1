package com.qualcomm.qti.biometrics.fingerprint.service;

import com.qualcomm.qti.biometrics.fingerprint.service.ForceSenseTouchEvent;
import com.qualcomm.qti.biometrics.fingerprint.service.IForceSenseListener;

interface IForceSense {
    int registerListener(IForceSenseListener listener);
    void startForcesense();
    void startForcesenseCal();
    void stopForcesenseCal();
    void startCalGenerate();
    void startCalCommit();
    void startCalClearCache();
    void stopForcesense();
    void forceSenseBge();
    void forceSenseDeleteBge();
    void unregisterListener();
    void setTouchEvent(in List<ForceSenseTouchEvent> evts);
    void startCalBG(int duration, int weight, int location);
    void startCalFG(int duration, int weight, int location);
}
