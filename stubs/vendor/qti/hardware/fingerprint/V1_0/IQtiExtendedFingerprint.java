/*
 * Stand-in for the fingerprint HAL's HIDL interface (a device, not rebuilt here): it declares the
 * calls that the service makes, and getService finds no HAL registered on these machines, so the
 * service runs on MockDaemon.
 */
package vendor.qti.hardware.fingerprint.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public interface IQtiExtendedFingerprint extends android.hidl.base.V1_0.IBase {

    /**
     * Always throws, whether or not a HAL is registered; the generated HIDL getService returns a
     * proxy when the service is registered and throws NoSuchElementException only when it is not
     * found.
     */
    static IQtiExtendedFingerprint getService(boolean retry) throws RemoteException {
        throw new NoSuchElementException("no fingerprint HAL registered");
    }

    int testInit() throws RemoteException;
    int testDeinit() throws RemoteException;
    String testParamGet(int arg0) throws RemoteException;
    void testParamSet(int arg0, String arg1) throws RemoteException;
    ImageQualityTestResult testImageQuality() throws RemoteException;
    PsfCalibrationResult psfCalibraton() throws RemoteException;
    PsfSettingFormat calibratePsfSettings() throws RemoteException;
    PsfVerificationResult runPsfVerification() throws RemoteException;
    DigitalTestResult testDigital() throws RemoteException;
    int bgeCalibration() throws RemoteException;
    TemperatureTestResult testTemperature() throws RemoteException;
    ContactResistanceTestResult testContactResistance() throws RemoteException;
    CaptouchCalibrationResult captouchCalibration() throws RemoteException;
    int runBoostRegulation() throws RemoteException;
    BiasTestResult testTft() throws RemoteException;
    BiasTestResult testRx() throws RemoteException;
    TxTestResult testTx() throws RemoteException;
    int bgeBinsExpiration(int arg0) throws RemoteException;
    DbiasCalibrationResult dbiasCalibration() throws RemoteException;
    NoiseTestResult testNoise() throws RemoteException;
    ReadInfoResult readInfo() throws RemoteException;
    int getPingResult() throws RemoteException;
    int sendPingCmd() throws RemoteException;
    int writeCalibration() throws RemoteException;
    String calibrationGet(String arg0) throws RemoteException;
    void calibrationSet(String arg0, String arg1) throws RemoteException;
    int toggleDumpStream(int arg0) throws RemoteException;
    int powerTest() throws RemoteException;
    OtpTestResult getOtpValue() throws RemoteException;
    int isFingerprintEnabled() throws RemoteException;
    int notifyPowerState(int arg0) throws RemoteException;
    int postEvent(ArrayList<Byte> arg0) throws RemoteException;
    int notifyAlarm() throws RemoteException;
    int registerAndroidServices(IQfpAndroidServices arg0) throws RemoteException;
    int match(IQtiExtendedFingerprintCallback arg0, int arg1, String arg2, ArrayList<Byte> arg3, String arg4, int arg5) throws RemoteException;
    int cancel() throws RemoteException;
    String retrieveUser(long arg0) throws RemoteException;
    int enableFingerEvent(int arg0) throws RemoteException;
    int disableFingerEvent() throws RemoteException;
    int setLivenessEnabled(ArrayList<Byte> arg0, byte arg1) throws RemoteException;
    byte getLivenessEnabled(ArrayList<Byte> arg0) throws RemoteException;
    int startCapture(IQtiExtendedFingerprintCallback callback, int arg1) throws RemoteException;
    FrameworkInfo getFrameworkInfo() throws RemoteException;
    ArrayList<String> enumEnrollments() throws RemoteException;
    EnrollRecord getEnrollRecord(String arg0) throws RemoteException;
    ArrayList<Byte> getDebugData(String arg0) throws RemoteException;
    byte isIvvEnabled() throws RemoteException;
    int enableIvv() throws RemoteException;
    int disableIvv() throws RemoteException;
    ArrayList<Byte> processRequest(ArrayList<Byte> reqBytes) throws RemoteException;
    FieldMfgFormat getMfgValue(short id) throws RemoteException;
    int retrieveDebugData(IQtiExtendedFingerprintCallback callback) throws RemoteException;
    int pauseEnrollment() throws RemoteException;
    int resumeEnrollment() throws RemoteException;
    void setConfigValue(String key, String value) throws RemoteException;
    String getConfigValue(String key) throws RemoteException;
    int enableFingerDetect() throws RemoteException;
    int disableFingerDetect() throws RemoteException;
    int skipFingerDetect() throws RemoteException;
}
