/*
 * Implements the IQtiFingerprintExternal binder interface by forwarding each call to the extended
 * fingerprint daemon and converting between the daemon's vendor types and this package's types.
 * The daemon is fetched again from FingerprintService.getQtiExtendedFingerpintService() on every
 * call. Each method catches NullPointerException and RemoteException and logs them. Methods that
 * return a value then fall back to null, an empty list, false, -1 or an empty string, as each
 * method shows.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;

public class QtiFingerprintExternalStub extends IQtiFingerprintExternal.Stub{
    private final String TAG = "qfp-service";

    private IQtiExtendedFingerprint mDaemon;

    @Override
    public FrameworkInfo getFrameworkInfo() {
        Log.d(TAG, "getFrameworkInfo()");
        vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo fwInfo = null;
        try {
            fwInfo = FingerprintService.getQtiExtendedFingerpintService().getFrameworkInfo();
        } catch (NullPointerException e) {
            Log.e(TAG,"NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }

        // A status of 0 is the daemon's success code; a non-zero status and a failed call both
        // give the caller null, so callers must check for null.
        if (fwInfo != null && fwInfo.status == 0) {
            return new FrameworkInfo(fwInfo.version, fwInfo.capabilities);
        } else {
            Log.e(TAG, "getFrameworkInfo failed");
        }
        return null;
    }

    @Override
    public List<Enrollee> getEnrollments() {
        Log.d(TAG, "getEnrollments()");
        ArrayList<String> list = null;
        try {
            list = FingerprintService.getQtiExtendedFingerpintService().enumEnrollments();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }

        // The result is never null: a failed daemon call or a null list yields an empty list, so
        // callers cannot tell a failure from having no enrollees.
        List<Enrollee> enrolleeList = new ArrayList<Enrollee>();
        if (list != null) {
            for (String enrollee : list) {
                enrolleeList.add(new Enrollee(enrollee, false));
            }
        }
        return enrolleeList;
    }

    @Override
    public EnrollRecord getEnrollRecord(Enrollee enrollee) {
        Log.d(TAG, "getEnrollRecord()");
        vendor.qti.hardware.fingerprint.V1_0.EnrollRecord eRecord = null;
        try {
            // A null enrollee fails on the field access inside the try, so it is logged and
            // handled like a daemon failure, returning null.
            eRecord = FingerprintService.getQtiExtendedFingerpintService()
                    .getEnrollRecord(enrollee.mEnrolleeId);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }

        if (eRecord != null && eRecord.status == 0) {
            List<Finger> fingerList = new ArrayList<Finger>();
            for (String finger : eRecord.fingers) {
                // Each finger entry must be a decimal string, so "3" becomes new Finger(3).
                // Integer.parseInt throws NumberFormatException for anything else, and that
                // exception is not caught here, so it reaches the caller.
                fingerList.add(new Finger(Integer.parseInt(finger)));
            }
            return new EnrollRecord(new Enrollee(eRecord.enrolleeId, false),
                    eRecord.enrollmentDate, fingerList, eRecord.dbStatus);
        } else {
            Log.e(TAG, "getEnrollRecord failed");
        }
        return null;
    }

    @Override
    public void setLivenessEnabled(byte[] authToken, boolean enabled) {
        Log.d(TAG, "setLivenessEnabled()");
        // The daemon takes the token as a list of boxed bytes, so the array is copied element by
        // element; a null authToken throws NullPointerException here, outside the try, and reaches
        // the caller.
        ArrayList<Byte> token = new ArrayList<Byte>();
        for (int i = 0; i < authToken.length; i++) {
            token.add(new Byte(authToken[i]));
        }
        // The boolean is sent as a byte: true becomes 1, false becomes 0.
        byte b_enabled = 0;
        if (enabled)
            b_enabled = 1;
        try {
            int ret = FingerprintService.getQtiExtendedFingerpintService()
                    .setLivenessEnabled(token, b_enabled);
            // A non-zero return is only logged; the method returns normally, so the caller is not
            // told the setting failed.
            if (ret != 0)
                Log.e(TAG, "setLivenessEnabled failed");
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in setLivenessEnabled: ");
        }
    }

    @Override
    public boolean getLivenessEnabled(byte[] authToken) {
        Log.d(TAG, "getLivenessEnabled()");
        ArrayList<Byte> token = new ArrayList<Byte>();
        for (int i = 0; i < authToken.length; i++) {
            token.add(new Byte(authToken[i]));
        }
        // This starting value is never the result by itself: every path that skips the assignment
        // returns false, and otherwise the daemon's byte decides, with any non-zero value meaning
        // enabled.
        byte b_enabled = 1;
        try {
            b_enabled = FingerprintService.getQtiExtendedFingerpintService().getLivenessEnabled(token);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return false;
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in getLivenessEnabled: ");
            return false;
        }
        if (b_enabled != 0)
            return true;
        return false;
    }

    @Override
    public int pauseEnrollment() {
        Log.d(TAG, "pauseEnrollment()");
        // On success the daemon's return code is passed through unchanged; rc is returned only
        // after an exception was caught, so callers cannot tell a -1 from the daemon apart from a
        // call that never reached it.
        int rc = -1;
        try {
            return FingerprintService.getQtiExtendedFingerpintService().pauseEnrollment();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception:");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in pauseEnrollment: ");
        }
        return rc;
    }

    @Override
    public int resumeEnrollment() {
        Log.d(TAG, "resumeEnrollment()");
        int rc = -1;
        try {
            return FingerprintService.getQtiExtendedFingerpintService().resumeEnrollment();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in resumeEnrollment: ");
        }
        return rc;
    }

    @Override
    public void setConfigValue(String name, String value) {
        Log.d(TAG, "setConfigValue()");
        try {
            // Any result from the daemon is discarded and failures are only logged, so the caller
            // gets no sign whether the value was stored.
            FingerprintService.getQtiExtendedFingerpintService().setConfigValue(name, value);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in setConfigValue: ");
        }
    }

    @Override
    public String getConfigValue(String name) {
        Log.d(TAG, "getConfigValue()");
        try {
            return  FingerprintService.getQtiExtendedFingerpintService().getConfigValue(name);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in getConfigValue: ");
        }
        // Reached after a failed call, so callers cannot tell a failure from an empty configured
        // value.
        return "";
    }

    @Override
    public int enableFingerDetect() {
        Log.d(TAG, "enableFingerDetect()");
        // As in pauseEnrollment, -1 is returned only when an exception was caught; otherwise the
        // daemon's own code comes back.
        int rc = -1;
        try {

            return FingerprintService.getQtiExtendedFingerpintService().enableFingerDetect();

        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception:");
        }catch(RemoteException e) {
            Log.e(TAG, "Exception in enableFingerDetect: ");
        }
        return rc;
    }

    @Override
    public int disableFingerDetect() {
        Log.d(TAG, "disableFingerDetect()");
        int rc = -1;
        try {
            return FingerprintService.getQtiExtendedFingerpintService().disableFingerDetect();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception:");
        }catch(RemoteException e){
            Log.e(TAG, "Exception in disableFingerDetect:");
        }
        return rc;
    }

    @Override
    public int skipFingerDetect() {
        Log.d(TAG, "skipFingerDetect()");
        int rc = -1;
        try {
            return FingerprintService.getQtiExtendedFingerpintService().skipFingerDetect();
        } catch (NullPointerException e) {
            Log.e(TAG,"NullPointer Exception: ");
        }catch(RemoteException e){
            Log.e(TAG, "Exception in skipFingerDetect: ");
        }
        return rc;
    }
}
