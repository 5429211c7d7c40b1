/*
 * Translates fingerprint-service operations into calls on the IQtiExtendedFingerprint HAL object
 * returned by FingerprintService.getQtiExtendedFingerpintService(), and turns each outcome into an
 * int status, a string or a result object. Many operations use the generic processRequest channel:
 * the method packs a little-endian byte request that starts with a command id, sends it as a list
 * of bytes, and reads the first 4 bytes of the reply as the daemon's status. Other operations call
 * dedicated HAL methods such as startCapture, cancel, getEnrollRecord or setConfigValue. The
 * service reference is fetched again on every call and never stored. The operation methods catch
 * NullPointerException and RemoteException and map them to StatusCode values or null; other
 * runtime exceptions, such as buffer underflow or overflow, are not caught.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * Send commands to native fingerprint service and return the result.
 */
public class RequestExecutor {

    /**
     * Log tag used by every Log.d and Log.e call in this class.
     */
    public static final String TAG = "qfp-service.RequestExecutor";

    /**
     * Begin fingerprint capture.
     * @param mode Fingerprint start mode
     * @param fingerprintCallback Callback for fingerprints capture
     * @return The result of this operation.
     */
    protected int startLiveCapture(int mode,
            IQtiExtendedFingerprintCallback fingerprintCallback) {
        Log.d(TAG, "startLiveCapture");

        try {
            // The HAL's startCapture takes the callback first and the mode second, the reverse of
            // this method's parameters, and its return value is passed straight back as the
            // status.
            return FingerprintService.getQtiExtendedFingerpintService()
                    .startCapture(fingerprintCallback, mode);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            // A null service reference from getQtiExtendedFingerpintService() surfaces here as a
            // NullPointerException and becomes QFP_FAILURE, while a failed binder call becomes
            // QFP_SERVICE_REMOTE_EXCEPTION; most methods below follow this mapping.
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception: " + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Stop fingerprint.
     * @return The result of this operation.
     */
    protected int stopLiveCapture() {
        Log.d(TAG, "stopLiveCapture");

        try {
            // Makes the same cancel() HAL call as cancelAll, but does not log a non-success
            // result.
            return FingerprintService.getQtiExtendedFingerpintService()
                    .cancel();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Registers cb with the daemon through retrieveDebugData and returns the HAL's status;
     * unregisterCallback makes the same HAL call with null, which is why a null cb is rejected
     * here.
     */
    protected int registerCallback(IQtiExtendedFingerprintCallback cb) {
        Log.d(TAG, "registerCallback");

        // Rejecting null before any HAL call returns QFP_SERVICE_REQ_BAD_PARAMETER, so this method
        // never sends the same request as unregisterCallback.
        if (cb == null) {
            Log.e(TAG, "Null IQtiExtendedFingerprintCallback in registerCallback");
            return StatusCode.QFP_SERVICE_REQ_BAD_PARAMETER.code();
        }

        try {
            return FingerprintService.getQtiExtendedFingerpintService()
                    .retrieveDebugData(cb);
        } catch (NullPointerException e) {
            Log.e(TAG, "Exception while calling startFPStatsListening: ");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Counterpart of registerCallback: it sends retrieveDebugData with a null callback and takes
     * no argument, so it cannot fail the parameter check.
     */
    protected int unregisterCallback() {
        Log.d(TAG, "unregisterCallback");

        try {
            return FingerprintService.getQtiExtendedFingerpintService()
                    .retrieveDebugData(null);
        } catch (NullPointerException e) {
            Log.e(TAG, "Exception while calling startFPStatsListening: ");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Quering the different versions.
     * @return The version of the different modules.
     */
    protected Version getVersion() {
        Log.d(TAG, "getVersion");

        // Filled in stages: three version strings first, then capabilities if available, then the
        // fixed service version.
        Version version = new Version();
        // Holds the three decoded strings until the read succeeds; they are copied into version
        // only after the whole try block completes.
        String[] result = new String[3];

        // get version from daemon
        try {
            // The 8-byte request is QFP_CMD_CALIB_AND_TEST followed by the QFP_READ_VERSION
            // control id, the same layout buildExecuteDebugCommandReq produces when called with no
            // extra parameters.
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // command id
            byteBuffer.putInt(CalibTestControlIds.QFP_READ_VERSION); // debug control id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of result is response, next 256*3 bytes are payload
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            // Byte order is a per-buffer property, so it is set again on the reply buffer; the
            // status and payload are read little-endian like the request.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int versionStatus = byteBuffer.getInt();
            if (versionStatus != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "getVersion failed");
                // A non-success status makes the whole call return null, even though the
                // capabilities query below would not have been tried.
                return null;
            }

            byte[] res = new byte[256];
            // Reading three 256-byte fields needs a reply of at least 4 + 768 = 772 bytes; a
            // shorter reply throws BufferUnderflowException, which is not caught here.
            byteBuffer.get(res, 0, 256);
            // Each string decodes all 256 bytes with the platform default charset, and the NUL
            // padding after the text is trimmed.
            result[0] = new String(res).trim(); // QFP version
            res = new byte[256];
            byteBuffer.get(res, 0, 256);
            result[1] = new String(res).trim(); // SGK version
            res = new byte[256];
            byteBuffer.get(res, 0, 256);
            result[2] = new String(res).trim(); // Oem format version
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, processRequest()");
            return null;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, processRequest()");
            return null;
        }

        // Reached only when the status was success and all three fields were read without an
        // exception.
        version.setQfpVersion(result[0]);
        version.setSgkVersion(result[1]);
        version.setOemFormatVersion(result[2]);

        // get capabilities from daemon here
        vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo fwInfo = null;
        try {
            // The capabilities query is a separate HAL call; an exception from it also makes
            // getVersion return null, discarding the versions already read.
            fwInfo = FingerprintService.getQtiExtendedFingerpintService()
                    .getFrameworkInfo();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception, getFrameworkInfo");
            return null;
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception, getFrameworkInfo");
            return null;
        }

        // A null FrameworkInfo or a non-success status only leaves capabilities unset; unlike a
        // failed version read, it does not make the method return null.
        if (fwInfo != null && StatusCode.QFP_SUCCESS.code() == fwInfo.status) {
            version.setQfpCapabilities(fwInfo.capabilities);
        } else {
            Log.e(TAG, "getFrameworkInfo failed");
        }

        // The service version is a fixed string set here, not a value reported by the daemon.
        version.setQfpServiceVersion("2.0");

        return version;
    }

    /**
     * Sends a request holding only the QFP_CMD_AIRIMAGE_CAPTURE command id and returns the
     * daemon's status word.
     */
    protected int captureAirImage() {
        Log.d(TAG, "captureAirImage");

        // The initial QFP_FAILURE is always overwritten by the reply's status on the normal path;
        // the catch blocks return QFP_FAILURE themselves.
        int status = StatusCode.QFP_FAILURE.code();
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_AIRIMAGE_CAPTURE); // command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The daemon's status is returned as-is; a non-success value is only logged, not
            // translated.
            status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "captureAirImage failed");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, captureAirImage");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, captureAirImage: ");
            // Both caught exception kinds give QFP_FAILURE here, so callers cannot tell a remote
            // error from a null service; the same holds for the heart-rate, tie, untie and QFS
            // setting methods below.
            return StatusCode.QFP_FAILURE.code();
        }
        return status;
    }

    /**
     * Start to capture heart rate.
     */
    protected int hrmCapture() {
        // Sends QFP_CMD_HRM_DS_SCAN and returns the status word from the reply.
        Log.d(TAG, "hrmCapture");

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_HRM_DS_SCAN); // command id
            // Sub command 0 fills the second int, making the request exactly 8 bytes.
            byteBuffer.putInt(0); // sub command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "hrmCapture failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in hrmCapture");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in hrmCapture");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Pre-tie action.
     */
    protected int preTie() {
        // First step of the tie sequence; the request is the pre-tie command id and sub command 1.
        Log.d(TAG, "preTie");

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_PRE_TIE_FINGERS); // command id
            // Every tie step (preTie, tie, postTie) sends sub command 1, and every untie step
            // sends 2.
            byteBuffer.putInt(1); // sub command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "preTie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preTie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in preTie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Pre-untie action.
     */
    protected int preUntie() {
        // First step of the untie sequence; the request is the pre-untie command id and sub
        // command 2.
        Log.d(TAG, "preUntie");

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_PRE_UNTIE_FINGERS); // command id
            byteBuffer.putInt(2); // sub command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "preTie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preTie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in preTie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * TIE a set of fingers that are authenticated simultaneously with primary finger
     *
     * @param enrolleeId   Enrollee ID
     * @param _authToken   Authentication token
     * @param secondaryIds Finger IDs of secondary fingers
     * @return The status returned by the daemon.
     */
    protected int tie(String enrolleeId, byte[] _authToken, int[] secondaryIds) {
        // Request layout: command id, enrolleeId bytes with a NUL terminator, the token, sub
        // command 1, primary id, count of secondary ids, then each id. A null enrolleeId, token or
        // id array throws NullPointerException inside the try and returns QFP_FAILURE.
        Log.d(TAG, "tie");

        int primaryId = 0; // always 0
        try {
            // Size counts 16 bytes for the four ints, one byte per char of enrolleeId, one for the
            // NUL, the token, and 4 per secondary id; for enrolleeId "ab", a 4-byte token and two
            // ids: 16 + 2 + 1 + 4 + 8 = 31 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(16 + enrolleeId.length() + 1
                    + _authToken.length + 4 * secondaryIds.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_TIE_FINGERS); // command id
            // getBytes uses the platform default charset; it must yield one byte per char for the
            // sized buffer to hold it, otherwise the puts throw BufferOverflowException, which is
            // not caught.
            byte[] gidBuffer = enrolleeId.getBytes();
            byteBuffer.put(gidBuffer);
            // The single zero byte ends the enrolleeId string, so the daemon can find where the
            // token begins.
            byteBuffer.put(new byte[] {
                    0
            });

            // The token is copied raw with no length prefix, so its size is fixed only by what the
            // daemon expects at this position.
            byteBuffer.put(_authToken);
            byteBuffer.putInt(1); // sub command id
            byteBuffer.putInt(primaryId);

            // The count precedes the ids so the daemon knows how many 4-byte ids follow; an empty
            // array sends a count of 0 and no ids.
            byteBuffer.putInt(secondaryIds.length);
            for (int id : secondaryIds) {
                byteBuffer.putInt(id);
            }

            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != 0) {
                Log.e(TAG, "tie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in tie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in tie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * UNTIE a set of fingers that are authenticated simultaneously with primary finger
     *
     * @param enrolleeId   Enrollee ID
     * @param _authToken   Authentication token
     * @param primaryId    Finger ID of primary finger
     * @param secondaryIds Finger IDs of secondary fingers
     * @return The status returned by the daemon.
     */
    protected int untie(String enrolleeId, byte[] _authToken, int primaryId, int[] secondaryIds) {
        // Uses the same layout as tie, but with the untie command, sub command 2, and a primaryId
        // supplied by the caller instead of a fixed 0.
        Log.d(TAG, "untie");

        try {
            // Sized exactly like tie: 16 bytes of ints plus enrolleeId chars, NUL, token, and 4
            // bytes per secondary id.
            ByteBuffer byteBuffer = ByteBuffer.allocate(16 + enrolleeId.length() + 1
                    + _authToken.length + 4 * secondaryIds.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_UNTIE_FINGERS); // command id
            byteBuffer.put(enrolleeId.getBytes());
            byteBuffer.put(new byte[] {
                    0
            });

            byteBuffer.put(_authToken);
            byteBuffer.putInt(2); // sub command id
            // Unlike tie, the primary finger id comes from the caller, so any finger can be untied
            // from its secondaries.
            byteBuffer.putInt(primaryId);

            byteBuffer.putInt(secondaryIds.length);
            for (int id : secondaryIds) {
                byteBuffer.putInt(id);
            }

            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "untie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in untie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in untie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Post-tie action.
     */
    protected int postTie() {
        // Final step of the tie sequence; sends the post-tie command with sub command 1 and
        // returns the daemon's status.
        Log.d(TAG, "postTie");

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_POST_TIE_FINGERS); // command id
            byteBuffer.putInt(1); // sub command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "postTie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postTie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in postTie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Post-untie action.
     */
    protected int postUntie() {
        // Final step of the untie sequence; sends the post-untie command with sub command 2 and
        // returns the daemon's status.
        Log.d(TAG, "postUntie");

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_POST_UNTIE_FINGERS); // command id
            byteBuffer.putInt(2); // sub command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "postUntie failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postUntie");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in postUntie");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Query for fingers tied for this enrollee
     * @return The status returned by the daemon.
     */
    protected int enumerateTiedFingers(String enrolleeId) {
        // Asks the daemon for the tied finger list of an enrollee, but only the status word of the
        // reply is read and returned.
        Log.d(TAG, "enumerateTiedFingers");

        try {
            // 4 bytes for the command id, one per char of enrolleeId, and 2 for the terminator;
            // for "ab" that is 4 + 2 + 2 = 8 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4 + enrolleeId.length() + 2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_RETRIEVE_TIED_FINGER_LIST); // command id

            byteBuffer.put(enrolleeId.getBytes());
            // putChar writes a 2-byte zero, so the string is followed by two zero bytes, matching
            // the +2 in the allocation.
            byteBuffer.putChar('\0');

            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);


            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "enumerateTiedFingers failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in enumerateTiedFingers");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in enumerateTiedFingers");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Queries enrollment information of an enrollee.
     *
     * @param enrolleeId Enrollee ID.
     * @return A EnrollRecord of an enrollee.
     */
    protected EnrollRecord getQfsEnrollRecord(String enrolleeId) {
        Log.d(TAG, "getQfsEnrollRecord");

        // Stays null when either exception is caught, so those failures fall through to the null
        // branch below.
        vendor.qti.hardware.fingerprint.V1_0.EnrollRecord eRecord = null;

        try {
            eRecord = FingerprintService.getQtiExtendedFingerpintService().getEnrollRecord(
                    enrolleeId);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, getQfsEnrollRecord");
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, getQfsEnrollRecord");
        }

        // A record is built only when the HAL returned one with a success status; a failed status,
        // a null record or an exception all return null.
        if (eRecord != null && eRecord.status == StatusCode.QFP_SUCCESS.code()) {
            List<Finger> fingerList = new ArrayList<Finger>();
            for (String fingerStr : eRecord.fingers) {
                // Each finger entry from the HAL is a string parsed as a decimal int; a
                // non-numeric entry throws NumberFormatException, which is not caught.
                fingerList.add(new Finger(Integer.parseInt(fingerStr)));
            }

            // Copies enrolleeId, enrollmentDate and dbStatus from the HAL record into the
            // service's own EnrollRecord, together with the parsed finger list.
            return (new EnrollRecord(new Enrollee(eRecord.enrolleeId, false),
                    eRecord.enrollmentDate, fingerList, eRecord.dbStatus));
        } else {
            Log.e(TAG, "getEnrollRecord failed");
            return null;
        }
    }

    /**
     * Pause enrollment process.
     */
    protected int pauseEnrollment() {
        Log.d(TAG, "pauseEnrollment");

        // Starts at QFP_FAILURE so that either caught exception leaves that value to return; only
        // a completed HAL call replaces it.
        int status = StatusCode.QFP_FAILURE.code();
        try {
            status = FingerprintService.getQtiExtendedFingerpintService().pauseEnrollment();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, pauseEnrollment");
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, pauseEnrollment");
        }

        return status;
    }

    /**
     * Resume enrollment process.
     */
    protected int resumeEnrollment() {
        Log.d(TAG, "resumeEnrollment");

        // Same pattern as pauseEnrollment: QFP_FAILURE is returned unless resumeEnrollment on the
        // HAL completes and supplies its own status.
        int status = StatusCode.QFP_FAILURE.code();
        try {
            status = FingerprintService.getQtiExtendedFingerpintService().resumeEnrollment();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, resumeEnrollment");
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, resumeEnrollment");
        }

        return status;
    }

    /**
     * Pre-Updating security setting
     */
    protected int preUpdateQfsSetting() {
        Log.d(TAG, "preUpdateQfsSetting()");
        try {
            IQtiExtendedFingerprint ext = FingerprintService.getQtiExtendedFingerpintService();
            // Checking for null explicitly returns QFP_ERR_NOT_INITIALIZED instead of the
            // QFP_FAILURE a NullPointerException would give; the three QFS setting methods and
            // retrieveQfsSetting all do this.
            if (ext == null) {
                Log.e(TAG, "preUpdateQfsSetting get ext failed");
                return StatusCode.QFP_ERR_NOT_INITIALIZED.code();
            }
            // The request is only the 4-byte command id; the daemon's status word is returned.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_PRE_UPDATE_QFS_SETTING); // command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = ext.processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "preUpdateQfsSetting failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preUpdateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in preUpdateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Post-Updating security setting
     */
    protected int postUpdateQfsSetting() {
        Log.d(TAG, "postUpdateQfsSetting()");
        try {
            IQtiExtendedFingerprint ext = FingerprintService.getQtiExtendedFingerpintService();
            if (ext == null) {
                Log.e(TAG, "postUpdateQfsSetting get ext failed");
                return StatusCode.QFP_ERR_NOT_INITIALIZED.code();
            }

            // Like preUpdateQfsSetting, the request is only the 4-byte post-update command id.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_POST_UPDATE_QFS_SETTING); // command id
            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = ext.processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "postUpdateQfsSetting failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postUpdateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in postUpdateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Updating security setting
     */
    protected int updateQfsSetting(byte[] authToken, int settingId, byte[] setting) {
        Log.d(TAG, "updateQfsSetting()");
        try {
            IQtiExtendedFingerprint ext = FingerprintService.getQtiExtendedFingerpintService();
            if (ext == null) {
                Log.e(TAG, "updateQfsSetting get ext failed");
                return StatusCode.QFP_ERR_NOT_INITIALIZED.code();
            }

            // 12 bytes cover the command id, setting id and setting length; for a 10-byte token
            // and a 3-byte setting the buffer holds 12 + 10 + 3 = 25 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(12 + authToken.length
                    + setting.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_UPDATE_QFS_SETTING); // command id

            // The token goes in raw between the command id and the setting id, with no length
            // field of its own.
            byteBuffer.put(authToken);

            // Setting id and size
            byteBuffer.putInt(settingId); // setting id
            // The length field lets the daemon find the end of the setting bytes that follow; an
            // empty setting sends length 0 and no bytes.
            byteBuffer.putInt(setting.length); // setting length
            byteBuffer.put(setting);

            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = ext.processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "updateQfsSetting failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in updateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in updateQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Retrieve security setting
     */
    public int retrieveQfsSetting(int settingId, byte[] challenge) {
        Log.d(TAG, "retrieveQfsSetting");
        try {
            IQtiExtendedFingerprint ext = FingerprintService.getQtiExtendedFingerpintService();
            if (ext == null) {
                Log.e(TAG, "retrieveQfsSetting get ext failed");
                return StatusCode.QFP_ERR_NOT_INITIALIZED.code();
            }

            // 8 bytes for command id and setting id, then the challenge bytes; an 8-byte challenge
            // gives a 16-byte request.
            ByteBuffer byteBuffer = ByteBuffer.allocate(8 + challenge.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(QfpTzApi.QFP_CMD_RETRIEVE_QFS_SETTING); // command id
            byteBuffer.putInt(settingId); // setting id
            byteBuffer.put(challenge); // challenge

            ArrayList<Byte> req = ByteBufferUtils.toArrayList(byteBuffer);
            ArrayList<Byte> rsp = ext.processRequest(req);

            byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int status = byteBuffer.getInt();
            if (status != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "retrieveQfsSetting failed");
            }

            // Only the status word is returned; any bytes after it in the reply are not read here.
            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in retrieveQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in retrieveQfsSetting");
            return StatusCode.QFP_FAILURE.code();
        }
    }

    /**
     * Setting individual configuration of settings
     */
    protected int setConfigValue(String key, String val) {
        Log.d(TAG, String.format("setConfigValue: %s -> %s", key, val));

        try {
            // The key and value are passed through unchanged; nothing is read from the HAL's
            // reply.
            FingerprintService.getQtiExtendedFingerpintService().setConfigValue(key, val);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, setConfigValue");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, setConfigValue");
            return StatusCode.QFP_FAILURE.code();
        }

        // Success is returned whenever setConfigValue completes without a caught exception.
        return StatusCode.QFP_SUCCESS.code();
    }

    /**
     * Getting individual configuration of settings
     */
    protected String getConfigValue(String key) {
        Log.d(TAG, String.format("getConfigValue: %s", key));

        try {
            // The HAL's value is returned unchanged, so a null may come either from the HAL itself
            // or from the catch blocks below.
            return FingerprintService.getQtiExtendedFingerpintService().getConfigValue(key);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, setConfigValue");
            return null;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, setConfigValue");
            return null;
        }
    }

    /**
     * Enable wakeup on finger detect.
     */
    protected int enableWofFingerDetect() {
        Log.d(TAG, "enableWofFingerDetect");

        try {
            // Dedicated HAL call with no payload; its return value is the status, and exceptions
            // map to QFP_FAILURE or QFP_SERVICE_REMOTE_EXCEPTION.
            return FingerprintService.getQtiExtendedFingerpintService().enableFingerDetect();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, enableWofFingerDetect");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, enableWofFingerDetect ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Disable wakeup on finger detect.
     */
    protected int disableWofFingerDetect() {
        Log.d(TAG, "disableWofFingerDetect");

        try {
            // Counterpart of enableWofFingerDetect, using the disableFingerDetect HAL call with
            // the same exception mapping.
            return FingerprintService.getQtiExtendedFingerpintService().disableFingerDetect();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, disableWofFingerDetect");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, disableWofFingerDetect ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Skip finger detection.
     */
    protected int skipFingerDetect() {
        Log.d(TAG, "skipFingerDetect");

        try {
            // Dedicated HAL call with no payload; the HAL's return value is passed straight back.
            return FingerprintService.getQtiExtendedFingerpintService().skipFingerDetect();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, skipFingerDetect");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, skipFingerDetect ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Notification of state to power sensor
     */
    protected int notifyPowerStateOff() {
        Log.d(TAG, "notifyPowerStateOff");

        try {
            // Passes 1 to notifyPowerState; notifyPowerStateOn passes 2, and the two methods
            // differ only in that value.
            return FingerprintService.getQtiExtendedFingerpintService().notifyPowerState(1);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, notifyPowerStateOff");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, notifyPowerStateOff ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Notification of state to power sensor
     */
    protected int notifyPowerStateOn() {
        Log.d(TAG, "notifyPowerStateOn");

        try {
            // Passes 2 to notifyPowerState, the only difference from notifyPowerStateOff.
            return FingerprintService.getQtiExtendedFingerpintService().notifyPowerState(2);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, notifyPowerStateOn");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, notifyPowerStateOn ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Calls Force sense initialization
     */
    public int startForcesense() {
        Log.d(TAG, "startForcesense");

        try {
            // Force sense mode changes share one three-int request: the non-biometrics mode
            // command, the QFP_FORCESENSE mode, and a flag; this one sends FLAG_ON.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE,
                    QfpNonBioMode.QFP_FORCESENSE,
                    ForceSenseStub.QFP_FORCESENSE_FLAG_ON);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "startForceSense failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, startForcesense");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, startForcesense ");

            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }

    }

    /**
     * Start foresense calibration
     */
    public int startForcesenseCalibration() {
        Log.d(TAG, "startForcesenseCalibration");

        try {
            // Same request as startForcesense except for the CAL_ON flag.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE,
                    QfpNonBioMode.QFP_FORCESENSE,
                    ForceSenseStub.QFP_FORCESENSE_FLAG_CAL_ON);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "startForcesenseCalibration failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, startForcesenseCalibration");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, startForcesenseCalibration ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }

    }

    /**
     * Stop foresense calibration
     */
    public int stopForcesenseCalibration() {
        Log.d(TAG, "stopForcesenseCalibration");

        try {
            // Same request as startForcesense except for the CAL_OFF flag.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE,
                    QfpNonBioMode.QFP_FORCESENSE,
                    ForceSenseStub.QFP_FORCESENSE_FLAG_CAL_OFF);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "deinit failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, stopForcesense");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, stopForcesense ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }

    }

    /**
     * Stop foresense
     */
    public int stopForcesense() {
        Log.d(TAG, "stopForceSense");

        try {
            // Same request as startForcesense except for the OFF flag.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_SET_NON_BIOMETRICS_MODE,
                    QfpNonBioMode.QFP_FORCESENSE,
                    ForceSenseStub.QFP_FORCESENSE_FLAG_OFF);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "deinit failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, stopForcesense");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, stopForcesense ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Collect force sense BG data.
     */
    public int forceSenseBge() {
        Log.d(TAG, "forceSenseBge");

        int status = StatusCode.QFP_SUCCESS.code();

        try {
            // The BGE request is the ForceSenseStub BGE command followed by one 0 int; a
            // non-success reply is only logged.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    ForceSenseStub.QFP_CMD_FORCESENSE_BGE,
                    0); // unused

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseBge failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseBge");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseBge ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Delete force sense BG data.
     */
    public int forceSenseDeleteBge() {
        Log.d(TAG, "forceSenseDeleteBge");

        int status = StatusCode.QFP_SUCCESS.code();

        try {
            // Mirrors forceSenseBge with the delete command and a 0 filler int.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    ForceSenseStub.QFP_CMD_FORCESENSE_DELETE_BGE,
                    0);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseBge failed");
            }

            return status;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseDeleteBge");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseDeleteBge ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Cancel all activities (includes enrollment or capture).
     * @return The result of this operation.
     */
    protected int cancelAll() {
        // Cancels whatever the daemon is doing through the HAL's cancel(); stopLiveCapture and
        // stopExecuteDebugCommand reach the same HAL call.
        Log.d(TAG, "cancel all daemon activities");

        try {
            int response = FingerprintService.getQtiExtendedFingerpintService().cancel();

            if (StatusCode.QFP_SUCCESS.code() != response) {
                Log.e(TAG, "cancelAll failed");
            }

            // The daemon's response is returned unchanged; a non-success value is only logged.
            return response;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception, cancelAll: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, cancelAll: " + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Update touch data.
     * @param touchEventList touch event list
     * @return The result of this operation.
     */
    public int setTouchEvent(List<ForceSenseTouchEvent> touchEventList) {
        // touchEventList must be non-null: toString() here runs before the try, so a null list
        // throws NullPointerException to the caller instead of returning QFP_FAILURE.
        Log.d(TAG, "setTouchEvent: " + touchEventList.toString());

        try {
            // 24 bytes per touch event: four ints and one long
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(QfpTzApi.QFP_CMD_FORCESENSE_SET_TOUCH_EVENT,
                    touchEventList.size(), 24);

            // Each event adds pointer id, state, x and y as ints and then the event time as a
            // long, so two events add 48 bytes after the three header ints.
            for (ForceSenseTouchEvent touchEvent : touchEventList) {
                req.addAll(ByteBufferUtils.getBytesFromInt(touchEvent.getPointerId(),
                        touchEvent.getState(), touchEvent.getX(), touchEvent.getY()));
                req.addAll(ByteBufferUtils.getBytesFromLong(touchEvent.getEventTime()));
            }

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "setTouchEvent failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Sends one force calibration stage: QFP_CMD_GET_FORCE_DATA_CAL, the background stage id, then
     * duration, weight and location in that order, and returns the status word.
     */
    public int forceSenseCalBG(int duration, int weight, int location) {
        Log.d(TAG, "forceSenseCalBG, duration  " + duration + " location " + location);

        try {
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL,
                    QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_BG,
                    duration, weight, location);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseCalBG failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseCalBG");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseCalBG ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Same five-int request as forceSenseCalBG, but with the foreground stage id.
     */
    public int forceSenseCalFG(int duration, int weight, int location) {
        Log.d(TAG, "forceSenseCalFG, location " + location);

        try {
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL,
                    QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_FG,
                    duration, weight, location);

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseCalFG failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseCalFG");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseCalFG ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    public int forceSenseCalGenerate() {
        Log.d(TAG, "forceSenseCalGenerate");

        try {
            // The three trailing zeros keep the same five-int layout used by the BG and FG stages.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL,
                    QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_GENERATE_CALIB_RES,
                    0, 0, 0); // unused

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseCalGenerate failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseCalGenerate");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseCalGenerate ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    public int forceSenseCalCommit() {
        Log.d(TAG, "forceSenseCalCommit");

        try {
            // Commit stage, with the same zero-filled five-int layout as forceSenseCalGenerate.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL,
                    QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_PROCESS_COMMIT_CALIB_RES,
                    0, 0, 0); // unused

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseCalCommit failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseCalCommit");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseCalCommit ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    public int forceSenseCalClear() {
        Log.d(TAG, "forceSenseCalClear");

        try {
            // Sends the QFP_FORCE_SENSE_CALIB_DEINIT stage with zero fillers, ending the
            // calibration stages.
            ArrayList<Byte> req = ByteBufferUtils.getBytesFromInt(
                    QfpTzApi.QFP_CMD_GET_FORCE_DATA_CAL,
                    QfpGetForceCalibStage.QFP_FORCE_SENSE_CALIB_DEINIT,
                    0, 0, 0); // unused

            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);

            int result = rspBuf.getInt();
            if (result != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "forceSenseCalClear failed");
            }

            return result;
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException, forceSenseCalClear");
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, forceSenseCalClear ");
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Ends a debug command by cancelling all daemon activity through cancelAll, not by a
     * command-specific stop.
     */
    protected int stopExecuteDebugCommand() {
        Log.d(TAG, "stopExecuteDebugCommand");
        return cancelAll();
    }

    /**
     * Sends QFP_CMD_CALIB_AND_TEST with controlId and any int parameters, and returns the daemon's
     * status word, or a mapped failure code when the call throws; any bytes after the status are
     * not read.
     */
    protected int executeDebugCommand(int controlId, int... intParameter) {
        Log.d(TAG, String.format("executeDebugCommand: controlId %d", controlId));
        int response;

        try {
            // An explicit null for intParameter makes the builder throw NullPointerException,
            // which is caught below and returns QFP_FAILURE.
            ArrayList<Byte> req = buildExecuteDebugCommandReq(controlId, intParameter);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            // First 4 byte of response is status
            ByteBuffer byteBuffer = ByteBufferUtils.toByteBuffer(rsp);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            response = byteBuffer.getInt();

            if (response != StatusCode.QFP_SUCCESS.code()) {
                Log.e(TAG, "executeDebugCommand failed, response " + response);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            response = StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            response = StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }

        // Single return point: the status word, QFP_FAILURE, or QFP_SERVICE_REMOTE_EXCEPTION,
        // depending on which path set response.
        return response;
    }

    /**
     * Send stylus init command.
     */
    protected int stylusInit() {
        try {
            // The stylus methods share one request shape, a single command id built by
            // buildStylusRequestPacket, and differ only in which command they send.
            ArrayList<Byte> req = buildStylusRequestPacket(QfpTzApi.QFP_CMD_STYLUS_INIT);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);
            // The status word is returned directly, with no failure logging, unlike most of the
            // other methods.
            return rspBuf.getInt();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Send stylus draw start command.
     */
    protected int stylusDraw() {
        try {
            ArrayList<Byte> req = buildStylusRequestPacket(QfpTzApi.QFP_CMD_STYLUS_DRAW);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);
            return rspBuf.getInt();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Send stylus sbge command.
     */
    protected int stylusSbge() {
        try {
            ArrayList<Byte> req = buildStylusRequestPacket(QfpTzApi.QFP_CMD_STYLUS_SBGE);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);
            return rspBuf.getInt();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Send stylus deinit command.
     */
    protected int stylusDeinit() {
        try {
            ArrayList<Byte> req = buildStylusRequestPacket(QfpTzApi.QFP_CMD_STYLUS_DEINIT);
            ArrayList<Byte> rsp = FingerprintService.getQtiExtendedFingerpintService()
                    .processRequest(req);

            ByteBuffer rspBuf = ByteBufferUtils.toByteBuffer(rsp);
            return rspBuf.getInt();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: " + e.toString());
            return StatusCode.QFP_FAILURE.code();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception" + e.toString());
            return StatusCode.QFP_SERVICE_REMOTE_EXCEPTION.code();
        }
    }

    /**
     * Builds a 4-byte request holding only the command id, written as a little-endian int.
     */
    private ArrayList<Byte> buildStylusRequestPacket(int command) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(command);
        return ByteBufferUtils.toArrayList(byteBuffer);
    }

    /**
     * Request layout: QFP_CMD_CALIB_AND_TEST, controlId, then each parameter, all 4-byte
     * little-endian ints; parameters (5, 7) give 16 bytes, and no parameters give the 8 bytes
     * getVersion builds by hand.
     */
    private ArrayList<Byte> buildExecuteDebugCommandReq(int controlId, int... intParameter) {
        final int INT_BYTES_SIZE = 4;

        // Size of command and controlId
        int reqSize = 2 * INT_BYTES_SIZE;

        // Calculate the size of request
        for (int i = 0; i < intParameter.length; i++) {
            // Adds 4 bytes per parameter, so reqSize ends as 8 + 4 * intParameter.length and the
            // buffer is exactly full after the puts below.
            reqSize += INT_BYTES_SIZE;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(reqSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Every debug command goes through the calibration-and-test command; controlId selects the
        // operation on the daemon side.
        byteBuffer.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST);
        byteBuffer.putInt(controlId);
        for (int id : intParameter) {
            byteBuffer.putInt(id);
        }
        return ByteBufferUtils.toArrayList(byteBuffer);
    }
}
