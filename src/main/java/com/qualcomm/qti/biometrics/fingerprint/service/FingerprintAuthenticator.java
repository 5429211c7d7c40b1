package com.qualcomm.qti.biometrics.fingerprint.service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * @ingroup app_qfp
 * Implementation of the custom fingerprint Authenticator interface
 **/
public class FingerprintAuthenticator extends IFingerprintAuthenticator.Stub {
    private final String TAG = "qfp-service";
    private final String AUTH_NAME = "qfp";
    /**
     * Timeout in milliseconds passed to match: 10000 ms is 10 seconds.
     */
    private final int MATCH_TIMOUT_MS = 10000;
    /**
     * Return codes for clients; onMatch also sends them as the verification result.
     */
    private final int SUCCESS = 0;
    private final int FAILURE = 1;

    /**
     * Holds the listener of the match in progress. The death recipient cancels only while this is
     * non-null, and both completion paths clear it.
     */
    private IFingerprintAuthenticatorListener mCurrentCallback;

    // Add listener implementation for death detection
    public IBinder.DeathRecipient mListenerDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Runs when a linked listener's process dies. It cancels the daemon operation, so a
            // match does not keep running for a client that can no longer receive its result. One
            // recipient instance is shared by every call, so linking and unlinking always use the
            // same object.
            Log.w(TAG, "Fingerprint Authenticator Client died");
            if (mCurrentCallback != null) {
                try {
                    //cancel the current match
                    FingerprintService.getQtiExtendedFingerpintService().cancel();
                } catch (RemoteException ex) {
                    Log.e(TAG, "Exception in getQtiExtended : ");
                }
                mCurrentCallback = null;
            }
        }
    };

    @Override
    public int verifyUserExt(byte[] nonce, String secAppName, int option, final IFingerprintAuthenticatorListener listener) {
        // A null listener is rejected before anything is linked or started.
        if (listener == null) {
            Log.e(TAG,  "Null callback object passed");
            return FAILURE;
        }
        // Copies the nonce into boxed bytes because the daemon's match takes an ArrayList<Byte>.
        ArrayList<Byte> nonceList = new ArrayList<Byte>();
        for(int i=0; i<nonce.length;i++) {
            nonceList.add(new Byte(nonce[i]));
        }
        Log.d(TAG, "FingerprintAuthenticator verifyUserExt "  + toHexString(nonce) + " " + secAppName +" "+option);
        // A fresh daemon callback per call captures this call's nonce and listener, so the outcome
        // is reported against the nonce the client supplied.
        IQtiExtendedFingerprintCallback qtExtendedFPintcallback = new IQtiExtendedFingerprintCallback.Stub() {
            @Override
        public void onEnroll(String user, int fingerId, int remaining) {
            /* not used */
        }
        public void onRemove(String user, int fingerId) {
            /* not used */
        }
        public void onEnumerate(String user, int fingerId, int remaining) {
            /* not used */
        }

        @Override
        public void onRemoveUser(String user) throws RemoteException {
            /* not used */
        }

        public void onCaptureDebugData(ArrayList<CaptureDebugData> dataBasis) throws RemoteException {
            /* not used */
        };
        public void onMatch(int fingerId, String user, long hwToken, ArrayList<Byte> encapsulatedAuthToken, ArrayList<Byte> extension) {

            // A finger id of 0 means no match. For example, fingerId 5 gives SUCCESS (0) and
            // fingerId 0 gives FAILURE (1); the finger id itself is also passed on to the
            // listener.
            int result = SUCCESS;
            // Convert fingerId to boolean result
            if (fingerId == 0) {
                result = FAILURE;
            } else {
                result = SUCCESS;
            }

            // Unboxes the encapsulated auth token into a plain byte array, the form the listener
            // call takes.
            byte[] exdata = new byte[encapsulatedAuthToken.size()];
            for(int i = 0; i < encapsulatedAuthToken.size(); i++) exdata[i] = encapsulatedAuthToken.get(i);
            Log.d(TAG, "onMatched " + user + ":" + fingerId + " " + hwToken + " " + exdata.length + " bytes");
            try {
                if (listener != null) {
                    // The result is delivered first. The listener is then unlinked and
                    // mCurrentCallback cleared, so a later death of this client no longer triggers
                    // a cancel.
                    listener.onUserVerificationResult(nonce, result, AUTH_NAME, hwToken, fingerId, exdata);
                    // unregister for death recipient
                    listener.asBinder().unlinkToDeath(mListenerDeathRecipient, 0);
                    //cleanup current callback
                    mCurrentCallback = null;
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, "NullPointer Exception: ");
            } catch (RemoteException ex) {
                Log.e(TAG, "Remote Exception");
            }

        }

        public void onError(int error) {
            Log.d(TAG, "onError " + toHexString(nonce) + " " + error);
            try {
                if (listener != null) {
                    // An error code is delivered in the result slot itself, with token 0, finger
                    // id 0 and an empty data array.
                    listener.onUserVerificationResult(nonce, error, AUTH_NAME, 0,0, new byte[0]);
                    // unregister for death recipient
                  listener.asBinder().unlinkToDeath(mListenerDeathRecipient, 0);
                  //cleanup current callback
                  mCurrentCallback = null;
                }
          } catch (NullPointerException ex) {
            Log.e(TAG, "NullPointer Exception: ");
          } catch (RemoteException ex) {
            Log.e(TAG, "Remote Exception");
          }
        }

        public void onStatus(int code, ArrayList<Byte> extension) {
            /* not used */
        }
        public void onCapture(int retCode, int quality, ArrayList<Byte> image) {
            /* not used */
        }
      };

      // rc starts as FAILURE (1). For example, if match throws RemoteException, rc stays 1 and the
      // listener receives a verification result of 1.
      int rc = FAILURE;
      try {
          //save current listener
          mCurrentCallback = listener;
          // link for death listener
          listener.asBinder().linkToDeath(mListenerDeathRecipient, 0);
          // mCurrentCallback is set and the listener linked before match, so a client death during
          // the match is caught. If linkToDeath throws RemoteException, match is never called.
          rc = FingerprintService.getQtiExtendedFingerpintService().match(qtExtendedFPintcallback, MATCH_TIMOUT_MS, "", nonceList, secAppName, option);
      } catch (NullPointerException ex) {
          Log.e(TAG, "NullPointer Exception: ");
      } catch (RemoteException ex) {
          Log.e(TAG, "Remote Exception");
      }
      // A nonzero start code, or a failed call (FAILURE), goes through onError, so the listener
      // sees it like an asynchronous error and is unlinked.
      if (rc != 0) {
          try {
              qtExtendedFPintcallback.onError(rc);
          } catch (RemoteException e) {
              Log.e(TAG, "Remote Exception");
          }
      }
      // Returns SUCCESS whatever rc was; start failures reach the client only through the
      // listener.
      return SUCCESS;
    }

    @Override
    public int cancel(byte[] nonce, IFingerprintAuthenticatorListener listener) {
        Log.d(TAG, "FingerprintAuthenticator cancel " + toHexString(nonce));
        try {
            // Cancels whatever the daemon is running. The nonce is only logged and is not used to
            // pick an operation.
            FingerprintService.getQtiExtendedFingerpintService().cancel();
        } catch (NullPointerException ex) {
            Log.e(TAG, "NullPointer Exception: " + ex.getMessage());
            return FAILURE;
        } catch (RemoteException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            return FAILURE;
        }

        // The listener is optional and is told only after the daemon cancel succeeded. An
        // exception in either step returns FAILURE.
        if(listener != null) {
            try {
               listener.onCancel(nonce);
            }catch (NullPointerException ex) {
                Log.e(TAG, "NullPointer Exception calling onCancel");
                return FAILURE;
            } catch (RemoteException ex) {
                Log.e(TAG, "Remote Exception calling onCancel");
                return FAILURE;
            }
        }
        return SUCCESS;
    }

    @Override
    public void getEnrollmentStatus(long deviceId, final IFingerprintAuthenticatorListener listener) {
          Log.d(TAG, "FingerprintAuthenticator getEnrollmentStatus " + deviceId);
          String userArray = null;
        try {
            // Only whether the returned string is null is used; its contents are not examined.
            userArray = FingerprintService.getQtiExtendedFingerpintService().retrieveUser(deviceId);
        } catch (NullPointerException ex) {
            Log.e(TAG, "Null Pointer Exception");
        } catch (RemoteException ex) {
          Log.e(TAG, "RemoteException Exception: ");
        }
        // Enrollment is reported whenever userArray is non-null. A null from retrieveUser, or a
        // failed call, reports none.
        if(listener != null) {
              boolean hasEnrollment = (userArray != null);
              try {
                    listener.onEnrollmentStatus(deviceId, hasEnrollment);
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointer Exception: ");
                } catch (RemoteException ex) {
                    Log.e(TAG, "RemoteException Exception: ");
                }
            }
    }

    /**
     * Formats each byte as two lowercase hex digits: OR-ing with 0x100 forces a three-digit
     * string, and substring(1) drops the leading 1. For example, byte 0x0A gives "10a", then "0a",
     * and byte -1 gives "1ff", then "ff". Every use in this class is in a log message.
     */
    private static String toHexString(byte[] array) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : array) {
            String val = Integer.toHexString((b & 0xff) | 0x100).substring(1);
            hexString.append(val);
        }
        return hexString.toString();
    }
}
