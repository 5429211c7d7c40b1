/*
 * Bridges a client-facing fingerprint binder interface to the IQtiExtendedFingerprint HAL, which
 * it fetches from FingerprintService on every call. The asynchronous operations (matchAny,
 * startCapture and startFPStatsListening) each wrap the client callback in an anonymous HAL
 * callback stub. That stub unboxes ArrayList<Byte> payloads into byte arrays and forwards only
 * selected events. One shared death recipient and the mCurrentCallback field track the single
 * client whose death should cancel the running HAL operation. Most other methods build a
 * little-endian request starting with a request ID, send it through processRequest, and read a
 * leading status int from the reply. Failures are logged and returned as -1, null, false or an
 * empty result rather than thrown.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * Binder stub that forwards internal fingerprint requests to the
 * QTI extended fingerprint HAL.
 */
public class QtiFingerprintInternalStub extends IQtiFingerprintInternal.Stub {
    private final String TAG = "qfp-service";

    /**
     * The one client callback currently linked to mCallbackDeathRecipient, or null when none is.
     * Every start method unlinks the previous holder before storing and linking a new one.
     * Terminal events, the stop methods and client death reset it to null, so at most one
     * registration is tracked at a time.
     */
    private IQtiFingerprintCallback mCurrentCallback = null;

    // Cancels the pending operation if the client process dies
    public IBinder.DeathRecipient mCallbackDeathRecipient = new IBinder.DeathRecipient() {
        // Runs when a linked client process dies. Every start method shares this one recipient
        // object, so cancel is issued only while a callback is still tracked. After a terminal
        // onMatch or onError has cleared the field, a late death notification does nothing. The
        // field is cleared even when cancel fails or throws, so a repeated notification cannot
        // cancel twice.
        @Override
        public void binderDied() {
            Log.w(TAG, "client died");
            if (mCurrentCallback != null) {
                try {
                    // If the service getter returns null, the chained cancel() throws
                    // NullPointerException, which the catch below logs. A nonzero status is only
                    // logged.
                    int status = FingerprintService.getQtiExtendedFingerpintService().cancel();
                    if (status != 0)
                        Log.e(TAG, "cancel failed");
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception:");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Exception in cancel: ");
                }
                mCurrentCallback = null;
            }
        }
    };

    @Override
    public void matchAny(int timeout, IQtiFingerprintCallback cb) {
        Log.d(TAG, "matchAny(" + timeout + ")");

        // A null callback returns at once without touching mCurrentCallback or the HAL, so the
        // client receives no event at all.
        if (cb == null) {
            Log.e(TAG, "Null callback object passed");
            return;
        }

        // The adapter handed to the HAL for this one match. It captures cb directly rather than
        // reading mCurrentCallback, so events go to this client even if a later start method
        // replaces the tracked callback. Only onMatch, onError and onStatus forward; enrollment,
        // removal, enumeration, capture and debug-data events are ignored.
        IQtiExtendedFingerprintCallback callback = new IQtiExtendedFingerprintCallback.Stub() {
            @Override
            public void onEnroll(String groupId, int fid, int bfid) {
            }

            @Override
            public void onMatch(int fid, String groupId, long kid, ArrayList<Byte> encapsulatedResult, ArrayList<Byte> hat) {
                // HIDL delivers byte vectors as ArrayList<Byte>, and the client interface takes
                // byte[], so each element is unboxed into a primitive array. An empty list gives a
                // zero-length array, which is forwarded as is.
                byte[] eResult = new byte[encapsulatedResult.size()];
                for (int i = 0; i < encapsulatedResult.size(); i++)
                    eResult[i] = encapsulatedResult.get(i).byteValue();

                byte[] token = new byte[hat.size()];
                for (int i = 0; i < hat.size(); i++)
                    token[i] = hat.get(i).byteValue();

                try {
                    // The liveness check skips forwarding to a client whose process is gone. In
                    // that case binderDied handles the cancel and clears the tracked callback.
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onMatch(fid, groupId, kid, eResult, token);
                        // Unregister the binder
                        cb.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                        // A match result ends the operation, so the client is unlinked and the
                        // field cleared. From then on binderDied ignores this client's death and
                        // issues no cancel for it.
                        mCurrentCallback = null;
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception:");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Exception while calling onMatch:");
                }
            }

            @Override
            public void onRemove(String groupId, int fingeprintId) {
            }

            @Override
            public void onEnumerate(String groupId, int fingeprintId, int bfid) {
            }

            @Override
            public void onError(int code) {
                // Errors are terminal, like matches: after forwarding, the registration is
                // dropped. matchAny also calls this method directly when the HAL rejects the
                // request synchronously, so both failure paths clean up the same way.
                try {
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onError(code);
                        // Unregister the binder
                        cb.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                        mCurrentCallback = null;
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Exception while calling onError:");
                }
            }

            @Override
            public void onCapture(int x, int y, ArrayList<Byte> imageData) {
            }

            @Override
            public void onCaptureDebugData(ArrayList<CaptureDebugData> dataList) {
            }


            @Override
            public void onStatus(int code, ArrayList<Byte> extra) {
                // Status events are intermediate progress, so they are forwarded without
                // unlinking. The client stays tracked until the final onMatch or onError arrives.
                byte[] arr= new byte[extra.size()];
                for (int i = 0; i < extra.size(); i++)
                    arr[i] = extra.get(i).byteValue();

                try {
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onStatus(code, arr);
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Exception while calling onStatus: ");
                }
            }

            @Override
            public void onRemoveUser(String groupId) {
            }
        };

        // Registration order matters. The previous client is unlinked first, so its later death
        // cannot cancel this new operation. The new client is then stored and linked before the
        // HAL starts, so a death during the operation is already covered.
        try {
            if (mCurrentCallback != null)
                mCurrentCallback.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
            mCurrentCallback = cb;

            // Callback and deathrecipient must be registered before calling
            // match()
            cb.asBinder().linkToDeath(mCallbackDeathRecipient, 0);

            // Only the adapter and the timeout come from the caller; the remaining arguments are
            // fixed empty strings, an empty byte list and zero.
            int status = FingerprintService.getQtiExtendedFingerpintService().match(callback, timeout, "", new ArrayList<Byte>(), "", 0);
            if (status != 0) {
                Log.e(TAG, "matchAny failed");
                // A synchronous failure goes through the adapter's own onError, so a live client
                // sees the HAL status as an error code and is unlinked just as for an asynchronous
                // error. For example, a status of 5 reaches the client as onError(5) and leaves
                // mCurrentCallback null.
                callback.onError(status);
            }
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in matchAny: ");
        }
    }

    @Override
    public void enableFingerEvent(int keycode) {
        Log.d(TAG, "enableFingerEvent(" + keycode + ")");

        try {
            // The method is void, so a nonzero HAL status shows only in the log and callers cannot
            // detect the failure.
            int status = FingerprintService.getQtiExtendedFingerpintService().enableFingerEvent(keycode);
            if (status != 0)
                Log.e(TAG, "enableFingerEvent failed");
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in enableFingerEvent: ");
        }
    }

    @Override
    public void disableFingerEvent() {
        Log.d(TAG, "disableFingerEvent()");

        try {
            // As with enableFingerEvent, a nonzero status is only logged and never reported to the
            // caller.
            int status = FingerprintService.getQtiExtendedFingerpintService().disableFingerEvent();
            if (status != 0)
                Log.e(TAG, "disableFingerEvent failed");
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in disableFingerEvent: ");
        }
    }

    @Override
    public void startCapture(int mode, IQtiFingerprintCallback cb) {
        Log.d(TAG, "startCapture()");

        // The same early return as matchAny: nothing is registered and the HAL is not contacted.
        if (cb == null) {
            Log.e(TAG, "Null callback object passed");
            return;
        }

        // The capture adapter. onError forwards and is terminal (it unlinks the client), while
        // onCapture and onStatus forward without unlinking. Match, enrollment and debug-data
        // events are dropped.
        IQtiExtendedFingerprintCallback callback = new IQtiExtendedFingerprintCallback.Stub() {
            @Override
            public void onEnroll(String groupId, int fid, int bfid) {
            }

            @Override
            public void onMatch(int fid, String groupId, long kid, ArrayList<Byte> encapsulatedResult, ArrayList<Byte> hat) {
            }

            @Override
            public void onRemove(String groupId, int fingeprintId) {
            }

            @Override
            public void onEnumerate(String groupId, int fingeprintId, int bfid) {
            }

            @Override
            public void onError(int code) {
                try {
                    // The error ends the capture session, so the client is unlinked and the
                    // tracked callback cleared after forwarding.
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onError(code);
                        // Unregister the binder
                        cb.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                        mCurrentCallback = null;
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onCapture(int width, int height, ArrayList<Byte> image) {
                Log.d(TAG, "onCapture: entry with width " + width + " height " + height);
                try {
                    // The unboxing runs inside the try, so a null image list is logged as a
                    // NullPointerException and nothing is forwarded.
                    byte[] img = new byte[image.size()];
                    for (int i = 0; i < image.size(); i++)
                        img[i] = image.get(i).byteValue();

                    // Capture frames are non-terminal: the client stays linked, so more frames, an
                    // error or a stopCapture can follow.
                    if ((cb != null) && cb.asBinder().isBinderAlive())
                        cb.onCapture(width, height, img);
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onCaptureDebugData(ArrayList<CaptureDebugData> dataList) {
            }

            @Override
            public void onStatus(int code, ArrayList<Byte> extra) {
                // Status bytes are unboxed and forwarded without ending the session, the same as
                // in matchAny.
                byte[] arr= new byte[extra.size()];
                for (int i = 0; i < extra.size(); i++)
                    arr[i] = extra.get(i).byteValue();

                try {
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onStatus(code, arr);
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onRemoveUser(String groupId) {
            }
        };

        // The same unlink, store and link sequence as in matchAny, done for the same reason before
        // the HAL starts capturing.
        try {
            if (mCurrentCallback != null)
                mCurrentCallback.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
            mCurrentCallback = cb;

            // Callback and deathrecipient must be registered before calling
            // startCapture()
            cb.asBinder().linkToDeath(mCallbackDeathRecipient, 0);

            int status = FingerprintService.getQtiExtendedFingerpintService().startCapture(callback, mode);
            // Unlike matchAny, a nonzero status is only logged. The client is not notified and
            // stays tracked in mCurrentCallback until stopCapture, its death, or an onError from
            // the HAL clears it.
            if (status != 0)
                Log.e(TAG, "startCapture failed");
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    public void stopCapture() {
        Log.d(TAG, "stopCapture()");

        try {
            // cancel() is the same HAL call that binderDied and stopFPStatsListening use. The
            // client is unlinked whether or not cancel reports success, but an exception from
            // cancel skips the unlink because both steps share the try.
            int status = FingerprintService.getQtiExtendedFingerpintService().cancel();
            if (status != 0)
                Log.e(TAG, "stopCapture failed");
            // Unregister the binder
            if (mCurrentCallback != null) {
                mCurrentCallback.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                mCurrentCallback = null;
            }
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    public byte[] getDebugData(String key) {
        Log.d(TAG, "getDebugData()");
        // Starting from an empty list means any caught failure returns a zero-length array instead
        // of null. getDebugDataInt and getDebugDataString depend on this, since both read the
        // array length straight away.
        ArrayList<Byte> data = new ArrayList<Byte>();

        try {
            data = FingerprintService.getQtiExtendedFingerpintService().getDebugData(key);
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }

        byte[] arr = new byte[data.size()];
        for (int i = 0; i < data.size(); i++)
            arr[i] = data.get(i).byteValue();
        return arr;
    }

    @Override
    public int getDebugDataInt(String key) {
        Log.d(TAG, "getDebugDataInt()");
        // Reuses getDebugData, so a HAL failure arrives here as a zero-length array and is handled
        // by the length check below.
        byte data[] = getDebugData(key);
        // Only a value of exactly four bytes is accepted. A failed lookup (zero bytes) and a
        // longer or shorter property both return -1.
        if (data.length != 4) {
            Log.e(TAG, "getDebugDataInt failed: property must specify an integer property");
            return -1;
        }
        // Assembles a little-endian int in which byte 0 is least significant. Masking with 0xFF
        // stops sign extension, and because the four shifted values never overlap, + behaves like
        // |. For example, {0x78, 0x56, 0x34, 0x12} gives 0x12345678, and a top byte of 0x80 or
        // more gives a negative result.
        return ((data[3] & 0xFF) << 24) +
               ((data[2] & 0xFF) << 16) +
               ((data[1] & 0xFF) << 8) +
               (data[0] & 0xFF);
    }

    @Override
    public String getDebugDataString(String key) {
        Log.d(TAG, "getDebugDataString()");
        byte data[] = getDebugData(key);

        // The string ends at the first NUL byte, or at the end of the array if there is none, and
        // later bytes are ignored. For example, {'o', 'k', 0, 'x'} gives "ok", and a zero-length
        // array from a failed lookup gives a zero-length string.
        int term = 0;
        while (term < data.length && data[term] != 0) {
            term++;
        }

        // Decoded explicitly as UTF-8, whereas getVersionInfo relies on the platform default
        // charset.
        return new String(data, 0, term, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isIvvEnabled() {
        Log.d(TAG, "isIvvEnabled()");

        try {
            // Any nonzero HAL value counts as enabled. Both exception paths report false, the same
            // answer as a disabled state.
            return FingerprintService.getQtiExtendedFingerpintService().isIvvEnabled() != 0;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return false;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
            return false;
        }
    }

    @Override
    public int enableIvv() {
        Log.d(TAG, "enableIvv()");

        try {
            // The HAL's status is returned unchanged, so any code it reports reaches the caller;
            // only the exception paths substitute -1.
            return FingerprintService.getQtiExtendedFingerpintService().enableIvv();
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in enableIvv: ");
            return -1;
        }
    }

    @Override
    public int disableIvv() {
        Log.d(TAG, "disableIvv()");

        try {
            // Mirrors enableIvv: the HAL status passes through, and exceptions map to -1.
            return FingerprintService.getQtiExtendedFingerpintService().disableIvv();
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in disableIvv: ");
            return -1;
        }
    }

    @Override
    public void startFPStatsListening(IQtiFingerprintCallback cb)
    {
        Log.d(TAG, "startFPStatsListening()");
        // The debug-data adapter. It forwards onError and onStatus without unlinking and converts
        // each CaptureDebugData into a DebugData for onCaptureDebugData. Because no event here
        // unlinks, the client stays tracked until stopFPStatsListening, its death, or a later
        // start method replaces it.
        IQtiExtendedFingerprintCallback callback = new IQtiExtendedFingerprintCallback.Stub() {
            @Override
            public void onEnroll(String groupId, int fid, int bfid) {
            }

            @Override
            public void onMatch(int fid, String groupId, long kid, ArrayList<Byte> encapsulatedResult, ArrayList<Byte> hat) {
            }

            @Override
            public void onRemove(String groupId, int fingeprintId) {
            }

            @Override
            public void onEnumerate(String groupId, int fingeprintId, int bfid) {
            }

            @Override
            public void onError(int code) {
                try {
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        // Unlike the match and capture adapters, an error here leaves the client
                        // linked and mCurrentCallback unchanged.
                        cb.onError(code);
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "Exception while calling onError:");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onCapture(int width, int height, ArrayList<Byte> image) {
            }

            @Override
            public void onCaptureDebugData(ArrayList<CaptureDebugData> dataList) {
                Log.d(TAG, "onCaptureDebugData: entry");
                DebugData[] debugDatas = new DebugData[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    CaptureDebugData caputureData = dataList.get(i);
                    // The copy length is the smaller of the declared dataSize and the actual list
                    // length. For example, dataSize 10 with 6 list entries copies 6 bytes, while
                    // dataSize 4 with 6 entries copies only the first 4.
                    int dataSize = caputureData.dataSize <= caputureData.data.size() ? caputureData.dataSize : caputureData.data.size();
                    byte[] dataBytes = new byte[dataSize];
                    for (int j = 0; j < dataSize; j++) {
                        dataBytes[j] = caputureData.data.get(j);
                    }
                    // Each entry keeps its key and its position, so debugDatas[i] corresponds to
                    // dataList.get(i).
                    debugDatas[i] = new DebugData(caputureData.key, dataBytes);
                }
                try {
                    // Only a null check guards this call. A dead client surfaces as
                    // DeadObjectException, a RemoteException subclass, which the catch below logs.
                    if (cb != null) {
                        cb.onCaptureDebugData(debugDatas);
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "Exception while calling onCaptureDebugData: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onStatus(int code, ArrayList<Byte> extra) {
                byte[] arr= new byte[extra.size()];
                for (int i = 0; i < extra.size(); i++)
                    arr[i] = extra.get(i).byteValue();

                try {
                    if ((cb != null) && cb.asBinder().isBinderAlive()) {
                        cb.onStatus(code, arr);
                    }
                }
                catch(NullPointerException e) {
                    Log.e(TAG, "Exception while calling onStatus: ");
                }
                catch(RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            @Override
            public void onRemoveUser(String groupId) {
            }

        };

        try {
            // Here the null check sits inside the try. A null callback logs an error, and
            // retrieveDebugData is never called.
            if (cb != null) {
                if (mCurrentCallback != null)
                    mCurrentCallback.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                mCurrentCallback = cb;
                // Callback and deathrecipient must be registered before calling
                // retrieveDebugData()
                cb.asBinder().linkToDeath(mCallbackDeathRecipient, 0);

                // retrieveDebugData registers the adapter with the HAL. A nonzero status is only
                // logged, and the client stays tracked.
                int status = FingerprintService.getQtiExtendedFingerpintService().retrieveDebugData(callback);
                if (status != 0)
                    Log.e(TAG, "startFPStatsListening failed");
            } else
                Log.e(TAG, "Null callback object passed");
        }
        catch(NullPointerException e) {
            Log.e(TAG, "Exception while calling startFPStatsListening: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    public void stopFPStatsListening()
    {
        Log.d(TAG, "stopFPStatsListening()");

        try {
            // Deregister the debug data callback
            int status = FingerprintService.getQtiExtendedFingerpintService().retrieveDebugData(null);
            if (status != 0)
                Log.e(TAG, "stopFPStatsListening deregister callback failed");
            // The two HAL calls are independent: a failed deregistration is logged and cancel
            // still runs, and each nonzero status gets its own log line. The client is unlinked
            // whatever the statuses are, unless one of the calls throws.
            status = FingerprintService.getQtiExtendedFingerpintService().cancel();
            if (status != 0)
                Log.e(TAG, "stopFPStatsListening failed");
            if (mCurrentCallback != null) {
                mCurrentCallback.asBinder().unlinkToDeath(mCallbackDeathRecipient, 0);
                mCurrentCallback = null;
            }
        }
        catch(NullPointerException e) {
            Log.e(TAG, "Exception while calling stopFPStatsListening: ");
        }
        catch(RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    public int toggleDumpStream(int onOff) {
        Log.d(TAG, "toggleDumpStream() " + onOff);

        try {
            // onOff is passed through unchanged, and the HAL's return value goes straight back to
            // the caller; only exceptions become -1.
            return FingerprintService.getQtiExtendedFingerpintService().toggleDumpStream(onOff);
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in toggleDumpStream: ");
            return -1;
        }
    }

    @Override
    public int scanImage(ScanParams sp) {
        Log.d(TAG, "entry : scanImage()");

        try {
            // A fixed 100-byte little-endian request that the fields fill exactly: two header ints
            // (8 bytes), two ints (8), nine doubles (72) and three ints (12), for 100 in total.
            // Adding a field means enlarging the allocation, or the put call throws
            // BufferOverflowException.
            ByteBuffer bb = ByteBuffer.allocate(100);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            bb.putInt(36);  // Command ID

            // Scan parameters
            bb.putInt(sp.mScanMethod);
            bb.putInt(sp.mTBGEnable);
            bb.putDouble(sp.mFreqStart);
            bb.putDouble(sp.mFreqStep);
            bb.putDouble(sp.mFreqEnd);
            bb.putDouble(sp.mDbiasStart);
            bb.putDouble(sp.mDbiasStep);
            bb.putDouble(sp.mDbiasEnd);
            bb.putDouble(sp.mRGDStart);
            bb.putDouble(sp.mRGDStep);
            bb.putDouble(sp.mRGDEnd);
            bb.putInt(sp.mImageCount);
            bb.putInt(sp.mScanType);
            bb.putInt(sp.mPoll);

            // array() returns the whole backing array, including any unwritten bytes, so in every
            // method here the allocation size is exactly the length of the request sent.
            byte[] arr = bb.array();
            // The HIDL processRequest takes ArrayList<Byte>, so each byte is boxed here and
            // unboxed from the reply. The same pattern recurs in every processRequest method
            // below.
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            // If the service getter returns null, this call throws NullPointerException, which the
            // catch below maps to -1.
            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The first little-endian int of the response is the status and is returned as is, so
            // the HAL's specific code reaches the caller. The response must hold at least four
            // bytes for getInt.
            return bb.getInt();
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in scan images with configuration: ");
            return -1;
        }
    }

    @Override
    public String[] getVersionInfo() {
        Log.d(TAG, "entry : getVersionInfo()");

        // Holds three slots filled from the response. The array is returned only when all three
        // have been read; every other path returns null.
        String[] verInfo = new String[3];
        try {
            // Only the 8-byte header is sent: the request ID followed by
            // CalibTestControlIds.QFP_READ_VERSION, with no parameters.
            ByteBuffer bb = ByteBuffer.allocate(8); // send only request and command Id
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            bb.putInt(CalibTestControlIds.QFP_READ_VERSION);  // Command ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.allocate(4+(256*3)); // size of status (4B) + size of version info(256B each)
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // The response read here is a status int followed by three fixed 256-byte fields, 4 +
            // 3 × 256 = 772 bytes in total. Each 256-byte get() advances the position, so the
            // fields are read strictly in order.
            int status = bb.getInt();
            if (status == 0) {

                byte[] targetArray = new byte[256];
                bb.get(targetArray, 0, 256);
                // new String uses the platform default charset. trim() drops leading and trailing
                // characters up to U+0020, which strips NUL padding in the fixed field as well as
                // spaces. For example, "v1" followed by 254 NUL bytes becomes "v1".
                verInfo[0] = new String(targetArray).trim();
                byte[] targetArray1 = new byte[256];
                bb.get(targetArray1, 0, 256);
                verInfo[1] = new String(targetArray1).trim();
                byte[] targetArray2 = new byte[256];
                bb.get(targetArray2, 0, 256);
                verInfo[2] = new String(targetArray2).trim();

            } else {
                // A nonzero status returns null before any field is read, the same value the
                // exception paths return.
                Log.e(TAG, "getVersionInfo failed with null status");
                return null;
            }

            return verInfo;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return null;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in getVersionInfo: ");
            return null;
        }
    }

    @Override
    public int setProtectionFilmStatus(int status) {
        Log.d(TAG, "setProtectionFilmStatus() " + status);
        try {
            // Send Protect Film Status
            ByteBuffer bb = ByteBuffer.allocate(8); // request ID and status
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_SET_PROTECTIVE_FILM_STATUS); // request ID
            // The caller's status value is sent unchanged as the second int after the request ID.
            bb.putInt(status);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int errval = bb.getInt();
            // Any nonzero response status becomes -1. On success errval is 0, so the method only
            // ever returns 0 or -1, and the HAL's specific code appears only in the log.
            if (errval!= 0) {
                Log.e(TAG, "setProtectionFilmStatus failed");
                return -1;
            }
            return errval;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in setProtectionFilmStatus: ");
            return -1;
        }
    }

    @Override
    public int captureAirImage() {
        Log.d(TAG, "captureAirImage()");
        try {
            // Send command to scan Air image
            ByteBuffer bb = ByteBuffer.allocate(4); // send only command
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_AIRIMAGE_CAPTURE); // request ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The same status handling as setProtectionFilmStatus: 0 on success, and -1 for any
            // nonzero code or exception.
            int errval = bb.getInt();
            if (errval!= 0) {
                Log.e(TAG, "captureAirImage failed");
                return -1;
            }
            return errval;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in captureAirImage: ");
            return -1;
        }
    }

    @Override
    public int pffCalibrationOrder() {
        Log.d(TAG, "entry : pffCalibrationOrder()");

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            // After the calibration request ID, the literal command ID 51 is sent with no further
            // parameters.
            bb.putInt(51);  // Command ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            Integer errVal = bb.getInt();
            Log.e(TAG, "PFFP Calib order result: " + errVal);
            // A nonzero status returns -1 without reading further. On success, the response must
            // hold at least eight bytes: the status and then the int returned below.
            if (errVal.intValue() != 0) {
                Log.e(TAG, "Error in PFFP Calib order: " + errVal);
                return -1;
            }

            // on success the next int is the calibration order
            return bb.getInt();
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in PFFP Calib order: ");
            return -1;
        }
    }

    @Override
    public int scanPffcBgImages() {
        Log.d(TAG, "entry : scanPffcBgImages()");
        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            // The literal command ID 49 follows the calibration request ID, with no parameters.
            bb.putInt(49);  // Command ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            Integer errVal = bb.getInt();
            Log.e(TAG, "Protective film BG Images result: " + errVal);
            if (errVal.intValue() != 0) {
                Log.e(TAG, "Error in Scanning BG Images: " + errVal);
                return -1;
            }

            // errVal is 0 on this path, so success returns 0, and all failures return -1.
            return errVal;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in Scanning BG Images: ");
            return -1;
        }
    }

    @Override
    public int scanPffcFgImages() {
        Log.d(TAG, "entry : scanPffcFgImages()");
        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            // The literal command ID 52 follows the calibration request ID. The status handling
            // below matches scanPffcBgImages.
            bb.putInt(52);  // Command ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            Integer errVal = bb.getInt();
            Log.e(TAG, "Protective film Collect FG Images result: " + errVal);
            if (errVal.intValue() != 0) {
                Log.e(TAG, "Error in Collect FG Images: " + errVal);
                return -1;
            }

            return errVal;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in Scanning BG Images: ");
            return -1;
        }
    }

    @Override
    public PffcResults processPffcFgImages(int bestRun) {
        Log.d(TAG, "processPffcFgImages()");

        try {
            // A 12-byte request: the calibration request ID, the literal command ID 50, and the
            // caller's bestRun value.
            ByteBuffer bb = ByteBuffer.allocate(12);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_CALIB_AND_TEST); // request ID
            bb.putInt(50);  // Command ID
            bb.putInt(bestRun);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }
            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.allocate(64);
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            PffcResults results = new PffcResults();
            // The response layout is a status int followed by eight little-endian doubles, 4 + 8 ×
            // 8 = 68 bytes. A nonzero status returns null before any double is read.
            int errVal = bb.getInt();
            if (errVal != 0) {
                Log.e(TAG, "Error in Scanning FG Images: " + errVal);
                return null;
            }
            // The doubles are read by position, so these assignments must stay in the response's
            // field order. Swapping two lines would silently swap their values.
            results.mIQScore = bb.getDouble();         // IQ score
            results.mTBGFreq = bb.getDouble();         // Best TBG frequency
            results.mRGD = bb.getDouble();             // Best RGD
            results.mTBGFreqOffset = bb.getDouble();   // Best TBG Freq Offset
            results.mRGDOffset = bb.getDouble();       // Best RGD Offset
            results.psf_a0 = bb.getDouble();            // psf poly coeff a0
            results.psf_a2 = bb.getDouble();            // psf poly coeff a2
            results.psf_a4 = bb.getDouble();            // psf poly coeff a4

            return results;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
            return null;
        }
        catch(RemoteException e) {
            Log.e(TAG, "Exception in Scanning FG Images: ");
            return null;
        }
    }

    @Override
    public int hrmCapture(int version) {
        Log.d(TAG, "hrmCapture() " + version);

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_HRM_DS_SCAN); // request ID
            // The caller's version is sent unchanged as the second int after QFP_CMD_HRM_DS_SCAN.
            bb.putInt(version);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                // Any nonzero status becomes -1, so callers see only 0 or -1.
                Log.e(TAG, "hrmCapture failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in hrmCapture");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in hrmCapture");
            return -1;
        }
    }

    @Override
    public int preTie() {
        Log.d(TAG, "preTie()");

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_PRE_TIE_FINGERS); // request ID
            // preTie and postTie send command 1, while preUntie and postUntie send 2. These are
            // the same command values that tie and untie write into their own requests.
            bb.putInt(1);  // command

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "preTie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preTie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in preTie");
            return -1;
        }
    }

    @Override
    public int preUntie() {
        Log.d(TAG, "preUntie()");

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_PRE_UNTIE_FINGERS); // request ID
            // Command 2 pairs this request with untie, the same way command 1 pairs preTie with
            // tie.
            bb.putInt(2);  // command

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "preUntie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preUntie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in preUntie");
            return -1;
        }
    }

    @Override
    public int postTie() {
        Log.d(TAG, "postTie()");

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_POST_TIE_FINGERS); // request ID
            // Command 1, the same value as preTie and tie, follows the post-tie request ID.
            bb.putInt(1);  // command

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "postTie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postTie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in postTie");
            return -1;
        }
    }

    @Override
    public int postUntie() {
        Log.d(TAG, "postUntie()");

        try {
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_POST_UNTIE_FINGERS); // request ID
            // Command 2, the same value as preUntie and untie, follows the post-untie request ID.
            bb.putInt(2);  // command

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "postUntie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postUntie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in postUntie");
            return -1;
        }
    }

    @Override
    public int tie(Enrollee primary, byte[] authToken, int[] tiedFingers) {
        Log.d(TAG, "tie()");
        // The tie ID that tie sends is always 0, whereas untie takes its tie ID from the caller.
        int tie_id = 0;

        try {
            // The capacity is the exact request length: a 4-byte request ID, the enrollee ID
            // bytes, a 1-byte NUL, the auth token bytes, then command, tie ID and count ints, and
            // 4 bytes per finger. For example, a 3-byte ID, a 10-byte token and 2 fingers give 4 +
            // 3 + 1 + 10 + 12 + 8 = 38 bytes. A null primary, ID, token or finger array throws
            // NullPointerException, which is caught and returns -1.
            ByteBuffer bb = ByteBuffer.allocate(4 /*header size*/ + primary.mEnrolleeId.getBytes().length + 1 /*enrollee id with NULL */ + authToken.length + 4 /*command*/ + 4 /*tie id*/ + 4 /*num fids*/ + tiedFingers.length * 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_TIE_FINGERS); // request ID
            // getBytes() uses the platform default charset, the same call used to compute the
            // capacity, so the bytes written match the space reserved for them.
            byte[] temp = primary.mEnrolleeId.getBytes();
            bb.put(temp);
            byte[] nullByte = new byte[1];
            // A single NUL byte follows the variable-length enrollee ID and comes before the auth
            // token bytes.
            nullByte[0] = '\0';
            bb.put(nullByte);
            bb.put(authToken);
            bb.putInt(1); // command
            bb.putInt(tie_id);
            // The finger count is written before the finger IDs, so the request itself encodes how
            // many IDs follow.
            bb.putInt(tiedFingers.length);
            for (int i = 0; i < tiedFingers.length; i++) {
                bb.putInt(tiedFingers[i]);
            }

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Only the status is read, and no tie ID is read back for the caller; the result is 0
            // or -1.
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "tie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in tie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in tie");
            return -1;
        }
    }

    @Override
    public int untie(Enrollee primary, byte[] authToken, int tieId, int[] fingers) {
        Log.d(TAG, "untie()");

        try {
            // The same exact-size layout as tie, except that the command is 2 and the caller's
            // tieId replaces the fixed 0.
            ByteBuffer bb = ByteBuffer.allocate(4 /*header size*/ + primary.mEnrolleeId.getBytes().length + 1 /*enrollee id with NULL */ + authToken.length + 4 /*command*/ + 4 /*tie id*/ + 4 /*num fids*/ + fingers.length * 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_UNTIE_FINGERS); // request ID
            byte[] temp = primary.mEnrolleeId.getBytes();
            bb.put(temp);
            byte[] nullByte = new byte[1];
            nullByte[0] = '\0';
            bb.put(nullByte);
            bb.put(authToken);
            bb.putInt(2); // command
            bb.putInt(tieId);
            bb.putInt(fingers.length);
            for (int i = 0; i < fingers.length; i++) {
                bb.putInt(fingers[i]);
            }

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Only the leading status is examined, and it is collapsed to 0 or -1 as in tie.
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "untie failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in untie");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in untie");
            return -1;
        }
    }

    @Override
    public int enumerateTiedFingers(Enrollee primary) {
        Log.d(TAG, "enumerateTiedFingers()");

        try {
            // The request is the request ID followed by the enrollee ID bytes, with no NUL
            // terminator and nothing after, unlike tie and untie.
            ByteBuffer bb = ByteBuffer.allocate(4 /*header size*/ + primary.mEnrolleeId.length());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_RETRIEVE_TIED_FINGER_LIST); // request ID
            byte[] temp = primary.mEnrolleeId.getBytes();
            bb.put(temp);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = FingerprintService.getQtiExtendedFingerpintService().processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Only the status int is read; any finger data in the response is not parsed, so
            // success returns 0.
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "enumerateTiedFingers failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in enumerateTiedFingers");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in enumerateTiedFingers");
            return -1;
        }
    }

    @Override
    public int preUpdateQfsSetting() {
        Log.d(TAG, "preUpdateQfsSetting()");

        try {
            // Here the service is fetched once and checked for null explicitly, returning -1
            // before any request is built. The same reference is then used for processRequest.
            IQtiExtendedFingerprint fp = FingerprintService.getQtiExtendedFingerpintService();
            if (fp == null) {
                Log.e(TAG, "preUpdateQfsSetting get ext failed");
                return -1;
            }
            // A 4-byte request: the request ID alone, with no command or parameters.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_PRE_UPDATE_QFS_SETTING); // request ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = fp.processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "preUpdateQfsSetting failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in preUpdateQfsSetting");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in preUpdateQfsSetting");
            return -1;
        }
    }

    @Override
    public int postUpdateQfsSetting() {
        Log.d(TAG, "postUpdateQfsSetting()");

        try {
            // The same single fetch and explicit null check as in preUpdateQfsSetting.
            IQtiExtendedFingerprint fp = FingerprintService.getQtiExtendedFingerpintService();
            if (fp == null) {
                Log.e(TAG, "postUpdateQfsSetting get ext failed");
                return -1;
            }
            // As in preUpdateQfsSetting, the request is just the 4-byte request ID.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_POST_UPDATE_QFS_SETTING); // request ID

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = fp.processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "postUpdateQfsSetting failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in postUpdateQfsSetting");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in postUpdateQfsSetting");
            return -1;
        }
    }

    @Override
    public int updateQfsSetting(byte[] authToken, int settingId, byte[] value) {
        Log.d(TAG, "updateQfsSetting()");

        try {
            // The same single fetch and null check as the other setting methods, done before the
            // request size is computed.
            IQtiExtendedFingerprint fp = FingerprintService.getQtiExtendedFingerpintService();
            if (fp == null) {
                Log.e(TAG, "updateQfsSetting get ext failed");
                return -1;
            }
            // An exact-size request: request ID, raw auth token, setting ID, value length, then
            // the value bytes. For example, an 8-byte token and a 3-byte value give 4 + 8 + 4 + 4
            // + 3 = 23 bytes. The token is written without a length prefix, while the value has
            // one. A null token or value throws NullPointerException, which is caught and returns
            // -1.
            ByteBuffer bb = ByteBuffer.allocate(4 /*header size*/ + authToken.length + 4 /*setting id*/ + 4 /*length*/ + value.length);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_UPDATE_QFS_SETTING); // request ID
            bb.put(authToken);
            bb.putInt(settingId);
            bb.putInt(value.length);
            bb.put(value);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = fp.processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Only the status is checked, and the result is 0 or -1.
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "updateQfsSetting failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in updateQfsSetting");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in updateQfsSetting");
            return -1;
        }
    }

    @Override
    public int retrieveQfsSetting(int settingId, byte[] nonce) {
        Log.d(TAG, "retrieveQfsSetting()");

        try {
            IQtiExtendedFingerprint fp = FingerprintService.getQtiExtendedFingerpintService();
            if (fp == null) {
                Log.e(TAG, "retrieveQfsSetting get ext failed");
                return -1;
            }
            // The request is the request ID, the setting ID, then the nonce bytes with no length
            // prefix. For example, a 16-byte nonce gives 4 + 4 + 16 = 24 bytes.
            ByteBuffer bb = ByteBuffer.allocate(4 /*header size*/ + 4 /*setting id*/ + nonce.length);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(QfpTzApi.QFP_CMD_RETRIEVE_QFS_SETTING); // request ID
            bb.putInt(settingId);
            bb.put(nonce);

            byte[] arr = bb.array();
            ArrayList<Byte> request = new ArrayList<Byte>(arr.length);
            for (int i = 0; i < arr.length; i++) {
                request.add(new Byte(arr[i]));
            }

            ArrayList<Byte> response = fp.processRequest(request);

            arr = new byte[response.size()];
            for (int i = 0; i < response.size(); i++)
                arr[i] = response.get(i).byteValue();

            // return status
            bb = ByteBuffer.wrap(arr);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Only the status is used: the method returns 0 or -1, and no setting data from the
            // response reaches the caller.
            int status = bb.getInt();
            if (status != 0) {
                Log.e(TAG, "retrieveQfsSetting failed");
                return -1;
            }
            return status;
        }
        catch(NullPointerException e) {
            Log.e(TAG, "NullPointer Exception in retrieveQfsSetting");
            return -1;
        }
        catch(RemoteException e) {
            Log.e(TAG, "RemoteException in retrieveQfsSetting");
            return -1;
        }
    }
}
