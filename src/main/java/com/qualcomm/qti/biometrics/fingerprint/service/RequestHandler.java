/*
 * Routes fingerprint-service requests: each one is first offered to a state machine, and only if
 * it is accepted is it sent, by request number, to a request executor that talks to the daemon.
 * After the call, postExecuteRequest closes state-machine entries according to the result and the
 * kind of request. Requests that register daemon callbacks use subclasses of the inner
 * BaseDaemonCallback, which turn daemon data such as byte lists and debug records into arrays and
 * hand delivery to client binders to a single-thread executor. BaseDaemonCallback itself closes
 * state-machine entries when matching daemon status codes arrive. The cancel and reset methods
 * stop daemon work and close or clear entries in the shared state machine.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * Holds one state machine and one executor for its whole life; every method below reads or changes
 * that shared state, and the callbacks built here keep references to it.
 */
public class RequestHandler
{
  private static final String TAG = "qfp-service.RequestHandler";
  /**
   * DEBUG is a compile-time true, so the logging guarded by it in the onCapture handlers always
   * runs.
   */
  public static final boolean DEBUG = true;

  /**
   * Tracks which requests are running: handleRequest admits requests through it, and
   * postExecuteRequest, the cancel methods and BaseDaemonCallback.onStatusHelper close entries in
   * it.
   */
  private final StateMachine mStateMachine = new StateMachine();
  /**
   * Every daemon call made by this class goes through this single executor, including the callback
   * registrations.
   */
  private final RequestExecutor requestExecutor = new RequestExecutor();

  /**
   * Daemon callbacks are forwarded to clients on this thread, so the daemon's callback returns
   * without waiting on a client binder call, and events reach the client in the order they arrived.
   */
  ExecutorService executorService = Executors.newSingleThreadExecutor();

  /**
   * Returns a status code: BUSY_REJECT if the state machine refuses the request, otherwise
   * whatever executeRequest produces. A rejected request never reaches executeRequest, so nothing
   * is sent to the daemon and postExecuteRequest does not run for it.
   */
  public int handleRequest(Request reqObj)
  {
    // req is used as an index into ReqEnum.values(), so it must lie inside that enum's range, or
    // this log line throws before the state machine is consulted.
    Log.d(TAG, "handleRequest: " + Request.ReqEnum.values()[reqObj.req]);
    StateMachine.StateMachineResult smResult = mStateMachine.request(reqObj);

    if (smResult.isAccepted())
    {
      Log.d(TAG, "Request accepted: " + Request.ReqEnum.values()[reqObj.req]);
      return executeRequest(reqObj);
    }
    else
    {
      Log.d(TAG, "Request rejected: " + Request.ReqEnum.values()[reqObj.req]);
      return StatusCode.QFP_SERVICE_REQ_BUSY_REJECT.code();
    }
  }

  /**
   * Dispatches on reqObj.req and casts reqObj to the subclass each case expects, so the request
   * number and the request class must match or the cast throws ClassCastException. Every path past
   * the null check ends in postExecuteRequest with the chosen response, so state-machine cleanup
   * happens whether or not the daemon call succeeded.
   */
  private int executeRequest(Request reqObj)
  {
    // A null request returns BAD_PARAMETER before postExecuteRequest runs, so no state-machine
    // entry is closed on this path.
    if (reqObj == null)
    {
      return StatusCode.QFP_SERVICE_REQ_BAD_PARAMETER.code();
    }

    //default to unsupported
    int response = StatusCode.QFP_SERVICE_REQ_UNSUPPORTED.code();
    switch (reqObj.req)
    {
      case Request.REQ_START_LIVE_CAPTURE:
      {
        // The daemon callback is stored on the request first and then read back with
        // getDaemonCallback for the start call, so the request keeps the same instance the daemon
        // calls into.
        final StartLiveCaptureReq capReq = (StartLiveCaptureReq) reqObj;
        capReq.setDaemonCallback(
            new BaseDaemonCallback()
            {
              @Override
              public void onError(int error)
              {
                //propagate error to client
                Log.e(TAG, "onError in StartLiveCaptureReq: " + error);
                // The client callback is fetched inside the task, at delivery time, rather than
                // captured when this daemon callback was built; a null callback or a dead binder
                // means the error is dropped after the log line above.
                executorService.execute(() ->
                {
                  IQtiFingerprintCallback cb = capReq
                      .getClientCallback();

                  if (cb != null)
                  {
                    try
                    {
                      if (cb.asBinder().isBinderAlive())
                      {
                        cb.onError(error);
                      }
                    }
                    catch (NullPointerException npe)
                    {
                      Log.e(TAG, "NullPointer Exception: " + npe.toString());
                    }
                    catch (RemoteException re)
                    {
                      Log.e(TAG, "Remote Exception: " + re.toString());
                    }
                  }
                });
              }

              @Override
              public void onStatus(int status, ArrayList<Byte> extension)
              {
                Log.d(TAG, "onStatus");
                executorService.execute(() ->
                {
                  IQtiFingerprintCallback cb = capReq
                      .getClientCallback();

                  /** WARN: additinoal data processing should happen outside of
                   *        try..catch block, or if can't avoid this, should be
                   *        performed in separate try..catch
                   *        */
                  byte[] arr = new byte[extension.size()];
                  // Each Byte is unboxed into the primitive array the client interface takes, and
                  // an empty extension gives an empty array. This copy sits outside the try, so an
                  // exception raised here is not caught by the handlers below.
                  for(int i =0; i < extension.size(); i++)
                      arr[i] = extension.get(i);

                  try
                  {
                    if ((cb != null) && (cb.asBinder().isBinderAlive()))
                    {
                      cb.onStatus(status, arr);
                    }
                  }
                  catch (NullPointerException npe)
                  {
                    Log.e(TAG, "NullPointer Exception: " + npe.toString());
                  }
                  catch (RemoteException re)
                  {
                    Log.e(TAG, "Remote Exception: " + re.toString());
                  }
                });
              }

              // Uses the same relay pattern as onStatus, but the image copy sits inside the try,
              // so a NullPointerException raised while unboxing is logged by the handler below.
              @Override
              public void onCapture(int width, int height, ArrayList<Byte> image)
              {
                if (DEBUG)
                {
                  Log.d(TAG, "onCapture: entry with "
                      + "width " + width
                      + " height " + height);
                }
                executorService.execute(() ->
                {
                  IQtiFingerprintCallback cb = capReq.getClientCallback();

                  try
                  {
                    // An image list of n entries becomes an n-byte array; width and height are
                    // passed through unchanged and are not checked against n.
                    byte[] img = new byte[image.size()];
                    for (int i = 0; i < image.size(); i++)
                    {
                      img[i] = image.get(i);
                    }

                    if ((cb != null) && (cb.asBinder().isBinderAlive()))
                    {
                      cb.onCapture(width, height, img);
                    }
                  }
                  catch (NullPointerException npe)
                  {
                    Log.e(TAG, "NullPointer Exception, onCapture: " + npe.toString());
                  }
                  catch (RemoteException re)
                  {
                    Log.e(TAG, "Remote Exception, onCapture: " + re.toString());
                  }
                });
              }
            }
        );
        // postExecuteRequest uses this code to decide whether the capture stays open in the state
        // machine: any result other than success closes it by id.
        response = requestExecutor.startLiveCapture(capReq.enhancementLevel, capReq.getDaemonCallback());

        Log.d(TAG, "REQ_START_LIVE_CAPTURE, response: " + response);
      }
      break;

      case Request.REQ_STOP_LIVE_CAPTURE:
      {
        // When this succeeds, postExecuteRequest also closes the START_LIVE_CAPTURE entry that
        // this call ends.
        response = requestExecutor.stopLiveCapture();

        Log.d(TAG, "REQ_STOP_LIVE_CAPTURE, response " + response);
      }
      break;

      case Request.REQ_REGISTER_CALLBACK:
      {
        // Unlike the live-capture case, the client callback is read once here and captured by
        // every task below, so later changes to the request do not affect where events are
        // delivered.
        final QtiFingerprintServiceRequest regReq = (QtiFingerprintServiceRequest) reqObj;

        final IQtiFingerprintCallback clientCb = regReq.getClientCallback();
        // This anonymous callback never calls registerReceipients, so its receiver stays null and
        // the inherited forwarding does nothing; events reach the client only through the executor
        // tasks below.
        response = requestExecutor.registerCallback(
            new BaseDaemonCallback()
            {
              @Override
              public void onError(int error)
              {
                Log.d(TAG, "onError: " + error);
                executorService.execute(() ->
                {
                  try
                  {
                    if ((clientCb != null) && (clientCb.asBinder().isBinderAlive()))
                    {
                      clientCb.onError(error);
                    }
                  }
                  catch (NullPointerException npe)
                  {
                    Log.e(TAG, "NullPointerException onError");
                  }
                  catch (RemoteException rex)
                  {
                    Log.e(TAG, "Remote Exception onError");
                  }
                  // Runs after the forward attempt whatever its outcome, on the executor thread,
                  // and cancels every running type II or type III request through cancelByRequest.
                  cancelAsyncRequest();
                });
              }

              @Override
              public void onStatus(int status, ArrayList<Byte> extension) throws RemoteException
              {
                Log.d(TAG, "onStatus: " + status);
                // super.onStatus runs onStatusHelper on the daemon's calling thread before the
                // task is queued, so the matching state-machine entries are closed before the
                // client hears about the status.
                super.onStatus(status, extension);
                executorService.execute(() ->
                {
                  byte[] arr = new byte[extension.size()];
                  for(int i =0; i < extension.size(); i++)
                      arr[i] = extension.get(i);

                  try
                  {
                    if ((clientCb != null) && (clientCb.asBinder().isBinderAlive()))
                    {
                      clientCb.onStatus(status, arr);
                    }
                  }
                  catch (NullPointerException npe)
                  {
                    Log.e(TAG, "NullPointerException onStatus: ");
                  }
                  catch (RemoteException rex)
                  {
                    Log.e(TAG, "Remote Exception onStatus");
                  }
                });
              }

              @Override
              public void onCaptureDebugData(ArrayList<vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData> data)
              {
                Log.d(TAG, "onCaptureDebugData: entry");
                // Builds one DebugData per daemon record, keeping each record's key and a byte
                // copy of its data.
                executorService.execute(() ->
                {
                  DebugData[] datas = new DebugData[data.size()];
                  for (int i = 0; i < data.size(); ++i)
                  {
                    vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData debugData = data.get(i);
                    // Copies no more than dataSize bytes and no more than the list holds: dataSize
                    // 8 with a 5-entry list copies 5 bytes, and dataSize 3 with the same list
                    // copies 3.
                    int numBytes = Math.min(debugData.dataSize, debugData.data.size());
                    byte[] dataBytes = new byte[numBytes];
                    for (int j = 0; j < numBytes; ++j)
                    {
                      dataBytes[j] = debugData.data.get(j);
                    }

                    datas[i] = new DebugData(debugData.key, dataBytes);
                  }

                  if (clientCb != null)
                  {
                    try
                    {
                      clientCb.onCaptureDebugData(datas);
                    }
                    catch (NullPointerException npe)
                    {
                      Log.e(TAG, "NullPointerException onCaptureDebugData: ");
                    }
                    catch (RemoteException rex)
                    {
                      Log.e(TAG, "Remote Exception onCaptureDebugData");
                    }
                  }
                });
              }
            }
        );

        Log.d(TAG, "REQ_REGISTER_CALLBACK, response: " + response);
      }
      break;

      case Request.REQ_UNREGISTER_CALLBACK:
      {
        response = requestExecutor.unregisterCallback();
        Log.d(TAG, "REQ_UNREGISTER_CALLBACK, response: " + response);
      }
      break;

      case Request.REQ_GET_VERSION:
      {
        GetVersionReq getVersionReq = (GetVersionReq) reqObj;
        getVersionReq.version = requestExecutor.getVersion();
        // The version is written back onto the request for the caller to read. This call returns
        // no status of its own, so a null version maps to QFP_FAILURE and anything else to
        // QFP_SUCCESS.
        response = ((getVersionReq.version != null) ? StatusCode.QFP_SUCCESS : StatusCode.QFP_FAILURE).code();
      }
      break;

      case Request.REQ_CAPTURE_AIR_IMAGE:
      {
        response = requestExecutor.captureAirImage();
        Log.d(TAG, "REQ_CAPTURE_AIR_IMAGE, response: " + response);
      }
      break;

      case Request.REQ_START_HRM_CAPTURE:
      {
        response = requestExecutor.hrmCapture();
        Log.d(TAG, "REQ_START_HRM_CAPTURE, response: " + response);
      }
      break;

      case Request.REQ_STOP_HRM_CAPTURE:
      {
        response = requestExecutor.cancelAll();
        Log.d(TAG, "REQ_STOP_HRM_CAPTURE, response: " + response);
      }
      break;

      case Request.REQ_PRE_TIE:
      {
        response = requestExecutor.preTie();
        Log.d(TAG, "REQ_PRE_TIE, response: " + response);
      }
      break;

      case Request.REQ_TIE:
      {
        TieRequest tieReq = (TieRequest) reqObj;

        // The current Android user id is passed as a decimal string, so user 10 becomes "10"; the
        // tie, untie, enumerate and enroll-record cases all pass the user in this form.
        int userId = ActivityManager.getCurrentUser();
        response = requestExecutor.tie(String.valueOf(userId),
                tieReq.authToken, tieReq.fingerIds);
        Log.d(TAG, "REQ_TIE, response: " + response);
      }
      break;

      case Request.REQ_POST_TIE:
      {
        response = requestExecutor.postTie();
        Log.d(TAG, "REQ_POST_TIE, response: " + response);
      }
      break;

      case Request.REQ_PRE_UNTIE:
      {
        response = requestExecutor.preUntie();
        Log.d(TAG, "REQ_PRE_UNTIE, response: " + response);
      }
      break;

      case Request.REQ_UNTIE:
      {
        UntieRequest untieReq = (UntieRequest) reqObj;

        final int userId = ActivityManager.getCurrentUser();
        response = requestExecutor.untie(Integer.toString(userId),
                untieReq.authToken, untieReq.tieId, untieReq.fingerIds);

        Log.d(TAG, "REQ_UNTIE, response: " + response);
      }
      break;

      case Request.REQ_POST_UNTIE:
      {
        response = requestExecutor.postUntie();
        Log.d(TAG, "REQ_POST_UNTIE, response: " + response);
      }
      break;

      case Request.REQ_ENUM_TIED:
      {
        final int userId = ActivityManager.getCurrentUser();
        response = requestExecutor.enumerateTiedFingers(Integer.toString(userId));
        Log.d(TAG, "REQ_ENUM_TIED, response: " + response);
      }
      break;

      case Request.REQ_PRE_UPDATE_QFS:
      {
        response = requestExecutor.preUpdateQfsSetting();
        Log.d(TAG, "REQ_PRE_UPDATE_QFS, response: " + response);
      }
      break;

      case Request.REQ_UPDATE_QFS:
      {
        UpdateQfsSettingRequest updateQfsReq = (UpdateQfsSettingRequest) reqObj;
        response = requestExecutor.updateQfsSetting(updateQfsReq.authToken, updateQfsReq.settingId, updateQfsReq.value);
        Log.d(TAG, "REQ_UPDATE_QFS, response: " + response);
      }
      break;

      case Request.REQ_POST_UPDATE_QFS:
      {
        response = requestExecutor.postUpdateQfsSetting();
        Log.d(TAG, "REQ_POST_UPDATE_QFS, response: " + response);
      }
      break;

      case Request.REQ_RETRIEVE_QFS:
      {
        RetrieveQfsSettingRequest retrieveReq = (RetrieveQfsSettingRequest) reqObj;
        response = requestExecutor.retrieveQfsSetting(retrieveReq.settingId, retrieveReq.challenge);
        Log.d(TAG, "REQ_RETRIEVE_QFS, response: " + response);
      }
      break;

      case Request.REQ_GET_QFS_ENROLLRECORD:
      {
        GetQfsEnrollRecordRequest getEnrollReq = (GetQfsEnrollRecordRequest) reqObj;
        final int userId = ActivityManager.getCurrentUser();

        // The record is stored on the request even when it is null; success is judged only by
        // whether a record came back.
        EnrollRecord record = requestExecutor.getQfsEnrollRecord(Integer.toString(userId));
        getEnrollReq.enrollRecord = record;
        Log.d(TAG, "REQ_GET_QFS_ENROLLRECORD, " + record);
        response = ((record != null) ? StatusCode.QFP_SUCCESS : StatusCode.QFP_FAILURE).code();
      }
      break;

      case Request.REQ_PAUSE_ENROLLMENT:
      {
        response = requestExecutor.pauseEnrollment();
        Log.d(TAG, "REQ_PAUSE_ENROLLMENT, response: " + response);
      }
      break;

      case Request.REQ_RESUME_ENROLLMENT:
      {
        response = requestExecutor.resumeEnrollment();
        Log.d(TAG, "REQ_RESUME_ENROLLMENT, response: " + response);
      }
      break;

      case Request.REQ_SET_CONFIG:
      {
        SetConfigRequest setConfigReq = (SetConfigRequest) reqObj;
        response = requestExecutor.setConfigValue(setConfigReq.name,
            setConfigReq.value);
        Log.d(TAG, "REQ_SET_CONFIG, response: " + response);
      }
      break;

      case Request.REQ_GET_CONFIG:
      {
        GetConfigRequest getConfigReq = (GetConfigRequest) reqObj;
        // As with the version and the enroll record, the value goes back through the request, and
        // a null value means QFP_FAILURE.
        String getConfig = requestExecutor.getConfigValue(getConfigReq.name);

        getConfigReq.value = getConfig;
        Log.d(TAG, "REQ_GET_CONFIG, response: " + getConfig);
        response = ((getConfig != null) ? StatusCode.QFP_SUCCESS : StatusCode.QFP_FAILURE).code();
      }
      break;

      case Request.REQ_SKIP_FINGERDETECT:
      {
        response = requestExecutor.skipFingerDetect();
        Log.d(TAG, "REQ_SKIP_FINGERDETECT, response: " + response);
      }
      break;

      case Request.REQ_ENABLE_WOF_FINGERDETECT:
      {
        response = requestExecutor.enableWofFingerDetect();
        Log.d(TAG, "REQ_ENABLE_WOF_FINGERDETECT, response: " + response);
      }
      break;

      case Request.REQ_DISABLE_WOF_FINGERDETECT:
      {
        response = requestExecutor.disableWofFingerDetect();
        Log.d(TAG, "REQ_DISABLE_WOF_FINGERDETECT, response: " + response);
      }
      break;

      case Request.REQ_REGISTER_DEBUG_CALLBACK:
      {
        // Errors and status events for debug commands go to an IDebugCallback, packaged as
        // execution updates, rather than to the regular client callback.
        final DebugRequest regDebugReq = (DebugRequest) reqObj;
        final IDebugCallback debugClientCb = regDebugReq.getClientCallback();
        response = requestExecutor.registerCallback(new BaseDaemonCallback()
        {
          @Override
          public void onError(int error)
          {
            Log.d(TAG, "onError");
            executorService.execute(() ->
            {
              try
              {
                if ((debugClientCb != null) && (debugClientCb.asBinder().isBinderAlive()))
                {
                  // An error becomes an execution update that carries the error code as its status
                  // and no bundle.
                  debugClientCb.onExecutionUpdate(error, null);
                }
              }
              catch (NullPointerException npe)
              {
                Log.e(TAG, "NullPointerException onError");
              }
              catch (RemoteException rex)
              {
                Log.e(TAG, "Remote Exception onError");
              }
            });
          }

          @Override
          public void onStatus(final int id, final ArrayList<Byte> result) throws RemoteException
          {
            Log.d(TAG, "onStatus: " + id);
            // Running super.onStatus first lets onStatusHelper close the type II EXECUTE_DEBUG_CMD
            // entry on a calibration-test response before the result is relayed.
            super.onStatus(id, result);
            executorService.execute(() ->
            {
              // Only calibration-test responses are parsed and relayed; any other status id is
              // only logged.
              if (id == STATUS_QFP_CALIBTEST_RSP)
              {
                Bundle bundle = new Bundle();
                // DebugStub.DebugResult splits the raw bytes into control, status, data length and
                // payload. The parsed status, not the id, becomes the status of the update, and
                // the payload goes into the bundle under the key DATA.
                DebugStub.DebugResult debugResult = new DebugStub.DebugResult(result);
                Log.d(TAG, String.format("onStatus result parse: control %d status %d data length %d",
                    debugResult.control, debugResult.status, debugResult.dataLength));
                if (debugClientCb != null)
                {
                  bundle.putByteArray("DATA", debugResult.payload);
                  try
                  {
                    debugClientCb.onExecutionUpdate(debugResult.status, bundle);
                  }
                  catch (RemoteException rex)
                  {
                    Log.e(TAG, "RemoteException, onExecutionUpdate," + rex.toString());
                  }
                }
              }
              else
              {
                Log.d(TAG, "Status " + id + " not yet supported");
              }
            });
          }
        });
        Log.d(TAG, "REQ_REGISTER_DEBUG_CALLBACK, response: " + response);
      }
      break;

      case Request.REQ_EXECUTE_DEBUG_CMD:
      {
        ExecuteDebugCmdRequest exeReq = (ExecuteDebugCmdRequest) reqObj;
        response = requestExecutor.executeDebugCommand(exeReq.controlId,
            exeReq.input);
        Log.d(TAG, "REQ_EXECUTE_DEBUG_CMD, response " + response);
      }
      break;

      case Request.REQ_STOP_EXECUTE_DEBUG_CMD:
      {
        response = requestExecutor.stopExecuteDebugCommand();
      }
      break;

      case Request.REQ_NOTIFY_POWER_STATE_ON:
      {
        response = requestExecutor.notifyPowerStateOn();
      }
      break;

      case Request.REQ_NOTIFY_POWER_STATE_OFF:
      {
        response = requestExecutor.notifyPowerStateOff();
      }
      break;

      case Request.REQ_FORCESENSE_REGISTER:
      {
        ForceSenseRequest regForceSenseReq = (ForceSenseRequest) reqObj;
        // An empty anonymous subclass keeps every default of BaseDaemonCallback: status events
        // close state-machine entries through onStatusHelper, and every event is forwarded to the
        // receiver set on the next line.
        BaseDaemonCallback daemonCallback = new BaseDaemonCallback()
        {

        };

        // Makes the request's own daemon callback the receiver, so events are forwarded to it
        // directly on the daemon's calling thread, without the executor hop the other
        // registrations use.
        daemonCallback.registerReceipients(regForceSenseReq.getDaemonCallback());
        response = requestExecutor.registerCallback(daemonCallback);
        Log.d(TAG, "REQ_FORCESENSE_REGISTER, response: " + response);
      }
      break;

      case Request.REQ_UNREGISTER_DEBUG_CALLBACK:
      case Request.REQ_FORCESENSE_UNREGISTER:
      {
        // Requests 3, 28, 34 and 45 all use the same unregisterCallback.
        response = requestExecutor.unregisterCallback();
      }
      break;

      case Request.REQ_START_FORCESENSE:
      {
        response = requestExecutor.startForcesense();
      }
      break;

      case Request.REQ_STOP_FORCESENSE:
      {
        response = requestExecutor.stopForcesense();
      }
      break;

      case Request.REQ_FORCESENSE_BGE:
      {
        response = requestExecutor.forceSenseBge();
      }
      break;

      case Request.REQ_FORCESENSE_DELETE_BGE:
      {
        response = requestExecutor.forceSenseDeleteBge();
      }
      break;

      case Request.REQ_FORCESENSE_SET_TOUCH_EVENTS:
      {
        ForceSenseRequest regForceSenseReq = (ForceSenseRequest) reqObj;

        List<ForceSenseTouchEvent> touchEvents;
        // A missing touch-event list is replaced with an empty one, so setTouchEvent always gets a
        // non-null list.
        if (regForceSenseReq.getTouchEvents() != null)
        {
          touchEvents = regForceSenseReq.getTouchEvents();
        }
        else
        {
          touchEvents = new ArrayList<>();
        }

        response = requestExecutor.setTouchEvent(touchEvents);
      }
      break;

      case Request.REQ_STYLUS_INIT:
      {
        response = requestExecutor.stylusInit();
      }
      break;

      case Request.REQ_STYLUS_DRAW:
      {
        response = requestExecutor.stylusDraw();
      }
      break;

      case Request.REQ_STYLUS_SBGE:
      {
        response = requestExecutor.stylusSbge();
      }
      break;

      case Request.REQ_STYLUS_DEINIT:
      {
        response = requestExecutor.stylusDeinit();
      }
      break;

      case Request.REQ_STYLUS_REGISTER:
      {
        StylusRequest reqStylus = (StylusRequest) reqObj;

        BaseDaemonCallback daemonCallback = new BaseDaemonCallback()
        {

        };

        // Uses the same wiring as the force-sense registration: the request's callback becomes the
        // receiver of a forwarder that keeps the defaults.
        daemonCallback.registerReceipients(reqStylus.getDaemonCallback());
        response = requestExecutor.registerCallback(daemonCallback);
        Log.d(TAG, "REQ_STYLUS_REGISTER, response: " + response);
      }
      break;

      case Request.REQ_STYLUS_UNREGISTER:
      {
        response = requestExecutor.unregisterCallback();
        Log.d(TAG, "REQ_STYLUS_UNREGISTER, response: " + response);
      }
      break;

      case Request.REQ_START_FORCESENSE_CAL:
      {
        response = requestExecutor.startForcesenseCalibration();
      }
      break;

      case Request.REQ_STOP_FORCESENSE_CAL:
      {
        response = requestExecutor.stopForcesenseCalibration();
      }
      break;

      case Request.REQ_FORCESENSE_CALIBRATION_BG:
      {
        ForceSenseRequest reqForceSenseReq = (ForceSenseRequest) reqObj;
        // Background and foreground calibration read the same three parameters from the request;
        // which phase runs is decided only by the executor method called.
        response = requestExecutor.forceSenseCalBG(reqForceSenseReq.getDuration(),
            reqForceSenseReq.getWeightGram(), reqForceSenseReq.getCalLocation());
      }
      break;

      case Request.REQ_FORCESENSE_CALIBRATION_FG:
      {
        ForceSenseRequest reqForceSenseReq = (ForceSenseRequest) reqObj;
        response = requestExecutor.forceSenseCalFG(reqForceSenseReq.getDuration(),
            reqForceSenseReq.getWeightGram(), reqForceSenseReq.getCalLocation());
      }
      break;

      case Request.REQ_FORCESENSE_CALIBRATION_GENERATE:
      {
        response = requestExecutor.forceSenseCalGenerate();
      }
      break;

      case Request.REQ_FORCESENSE_CALIBRATION_COMMIT:
      {
        response = requestExecutor.forceSenseCalCommit();
      }
      break;

      case Request.REQ_FORCESENSE_CALIBRATION_CLEAR:
      {
        response = requestExecutor.forceSenseCalClear();
      }
      break;

      // Any number without a case keeps UNSUPPORTED, so postExecuteRequest closes
      // the request.
      default:
      {
        Log.e(TAG, "Unsupported request");
      }
      break;
    }

    // Runs for every request that got past the null check, including unsupported ones and daemon
    // failures.
    postExecuteRequest(response, reqObj);

    return response;
  }

  private void postExecuteRequest(int result, Request reqObj)
  {
    //Error, do nothing extra
    if (result != StatusCode.QFP_SUCCESS.code())
    {
      mStateMachine.closeRequestById(reqObj.reqId);
      return;
    }
    if (reqObj.reqType == Request.REQ_TYPE_I)
    {
      mStateMachine.closeRequestById(reqObj.reqId);
    }

    switch (reqObj.req)
    {
      case Request.REQ_STOP_LIVE_CAPTURE:
      {
        mStateMachine.closeRequest(Request.REQ_START_LIVE_CAPTURE);
      }
      break;

      case Request.REQ_STOP_HRM_CAPTURE:
      {
        mStateMachine.closeRequest(Request.REQ_START_HRM_CAPTURE);
      }
      break;

      case Request.REQ_EXECUTE_DEBUG_CMD:
      {
        ExecuteDebugCmdRequest exeReq = (ExecuteDebugCmdRequest) reqObj;
        int control = exeReq.controlId;
        int input = exeReq.input;
        // A debug command stays open after success, except the QFP_USFD_BGE_WOF_UPDATE control
        // with the BGE_WOF_UPDATE_DISABLE input, which closes the EXECUTE_DEBUG_CMD entry at once.
        if (control == CalibTestControlIds.QFP_USFD_BGE_WOF_UPDATE && input == DebugBgeSubControl.BGE_WOF_UPDATE_DISABLE)
        {
          mStateMachine.closeRequest(Request.REQ_EXECUTE_DEBUG_CMD);
        }
      }
      break;

      case Request.REQ_STOP_EXECUTE_DEBUG_CMD:
      {
        // Only the type III execute-debug entry is closed here; type II entries are closed by the
        // calibration-test status in onStatusHelper.
        mStateMachine.closeRequestByReqPlusType(Request.REQ_EXECUTE_DEBUG_CMD, Request.REQ_TYPE_III);
      }
      break;

      case Request.REQ_STYLUS_DEINIT:
      {
        // Deinit ends a type III stylus draw; type II stylus entries are closed by the stylus
        // status in onStatusHelper instead.
        mStateMachine.closeRequestByReqPlusType(Request.REQ_STYLUS_DRAW, Request.REQ_TYPE_III);
      }
      break;

      default:
      {
        //NOP
      }
      break;
    }
  }

  /**
   * Cancels every running request of the given client, so that the caller no longer
   * waits for their callbacks.
   * @param client the client who's requests or callback to cancel.
   */
  public void cancelByClient(int client)
  {
    Log.d(TAG, "cancelRequest by client: " + client);
    // The list is taken before the loop, so every request of the client is visited even if
    // cancelByRequest resets the state machine partway through.
    List<Request> assoicatedReq = mStateMachine.getRequestByClient(client);

    for (Request q : assoicatedReq)
    {
      cancelByRequest(q);
    }
  }

  /**
   * Live capture is the only request cancelled on its own: capture stops and just that entry is
   * closed by id. Any other request aborts all daemon work and resets the whole state machine,
   * which ends every other running request too, whichever client owns it.
   */
  public void cancelByRequest(Request q)
  {
    Log.d(TAG, "cencelRequest: " + Request.ReqEnum.values()[q.req]);
    if (q.req == Request.REQ_START_LIVE_CAPTURE)
    {
      requestExecutor.stopLiveCapture();
      mStateMachine.closeRequestById(q.reqId);
    }
    else
    {
      //Abort all daemon work and reset the state machine
      requestExecutor.cancelAll();
      mStateMachine.reset();
    }
  }

  public void cancelAsyncRequest()
  {
    Log.d(TAG, "cancelAsyncRequest");

    // Matches are gathered into a separate list before any cancel runs, because each cancel
    // changes the state machine that getRunningRequests reads from.
    List<Request> cancellationList = new ArrayList<>();
    for (Request req : getRunningRequests())
    {
      if (req.reqType == Request.REQ_TYPE_II
          || req.reqType == Request.REQ_TYPE_III)
      {
        cancellationList.add(req);
      }
    }

    for (Request q : cancellationList)
    {
      cancelByRequest(q);
    }
  }

  /**
   * Clears all state-machine entries and then cancels all daemon work; cancelByRequest does the
   * same two steps in the opposite order.
   */
  protected void reset()
  {
    Log.d(TAG, "reset state machine, and daemon work");
    mStateMachine.reset();
    requestExecutor.cancelAll();
  }

  public List<Request> getRunningRequests()
  {
    return mStateMachine.getRunningRequests();
  }

  /**
   * Base for every daemon callback this class registers. As an inner class it can reach
   * mStateMachine, so daemon status codes can close the requests they answer. By default each
   * event is logged and forwarded to an optional receiver; subclasses override only the events
   * they relay themselves.
   */
  abstract class BaseDaemonCallback extends IQtiExtendedFingerprintCallback.Stub
  {
    /**
     * Daemon status codes that onStatusHelper maps to request numbers; each marks which pending
     * request the daemon has just answered.
     */
    public static final int STATUS_QFP_PRE_TIE_UNTIE_RSP = -93;
    public static final int STATUS_QFP_PRE_UPDATE_QFS_SETTING_RSP = -89;
    public static final int STATUS_QFP_UPDATE_QFS_SETTING_RSP = -91;
    public static final int STATUS_QFP_POST_UPDATE_QFS_SETTING_RSP = -90;
    public static final int STATUS_QFP_RETRIEVE_QFS_SETTING_RSP = -92;
    public static final int STATUS_QFP_POST_TIE_UNTIE_RSP = -94;
    public static final int STATUS_QFP_MATCHED_FINGER = -97;
    public static final int STATUS_QFP_TIE_UNTIE_RSP = -95;
    public static final int STATUS_QFP_TIE_RECORDS = -96;
    public static final int STATUS_QFP_STYLUS_RSP = -87;
    public static final int STATUS_QFP_FORCESENSE_RSP = -86;

    public static final int STATUS_QFP_CALIBTEST_RSP = -88;

    /**
     * Null until registerReceipients is called; while it is null, every forwarding method below
     * only logs.
     */
    private IQtiExtendedFingerprintCallback receiver = null;

    public void registerReceipients(IQtiExtendedFingerprintCallback callback)
    {
      receiver = callback;
    }

    /**
     * Closes the entries a status answers. Where one status serves paired requests, both are
     * closed: a tie/untie response closes REQ_TIE and REQ_UNTIE, whichever of them is running. The
     * extension bytes are not read here.
     */
    void onStatusHelper(int status, ArrayList<Byte> extension)
    {
      switch (status)
      {
        case STATUS_QFP_TIE_UNTIE_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_TIE);
          mStateMachine.closeRequest(Request.REQ_UNTIE);
        }
        break;

        case STATUS_QFP_PRE_TIE_UNTIE_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_PRE_TIE);
          mStateMachine.closeRequest(Request.REQ_PRE_UNTIE);
        }
        break;
        case STATUS_QFP_POST_TIE_UNTIE_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_POST_TIE);
          mStateMachine.closeRequest(Request.REQ_POST_UNTIE);
        }
        break;

        case STATUS_QFP_RETRIEVE_QFS_SETTING_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_RETRIEVE_QFS);
        }
        break;

        case STATUS_QFP_UPDATE_QFS_SETTING_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_UPDATE_QFS);
        }
        break;

        case STATUS_QFP_POST_UPDATE_QFS_SETTING_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_POST_UPDATE_QFS);
        }
        break;

        case STATUS_QFP_PRE_UPDATE_QFS_SETTING_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_PRE_UPDATE_QFS);
        }
        break;

        case STATUS_QFP_TIE_RECORDS:
        {
          mStateMachine.closeRequest(Request.REQ_ENUM_TIED);
        }
        break;

        // Only type II entries are closed, so a type III debug command keeps running until
        // REQ_STOP_EXECUTE_DEBUG_CMD succeeds or a cancel runs.
        case STATUS_QFP_CALIBTEST_RSP:
        {
          mStateMachine.closeRequestByReqPlusType(Request.REQ_EXECUTE_DEBUG_CMD,
              Request.REQ_TYPE_II);
        }
        break;

        case STATUS_QFP_STYLUS_RSP:
        {
          mStateMachine.closeRequestByReqPlusType(Request.REQ_STYLUS_INIT,
              Request.REQ_TYPE_II);

          mStateMachine.closeRequestByReqPlusType(Request.REQ_STYLUS_DRAW,
              Request.REQ_TYPE_II);

          mStateMachine.closeRequestByReqPlusType(Request.REQ_STYLUS_SBGE,
              Request.REQ_TYPE_II);
        }
        break;
        // A single force-sense response closes all the force-sense and calibration entries listed
        // here, whichever of them is running.
        case STATUS_QFP_FORCESENSE_RSP:
        {
          mStateMachine.closeRequest(Request.REQ_START_FORCESENSE);
          mStateMachine.closeRequest(Request.REQ_STOP_FORCESENSE);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_BGE);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_DELETE_BGE);
          mStateMachine.closeRequest(Request.REQ_START_FORCESENSE_CAL);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_CALIBRATION_BG);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_CALIBRATION_FG);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_CALIBRATION_GENERATE);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_CALIBRATION_COMMIT);
          mStateMachine.closeRequest(Request.REQ_FORCESENSE_CALIBRATION_CLEAR);
        }
        break;

        // An unknown status closes nothing and is logged only at verbose level.
        default:
        {
          Log.v(TAG, "Unhandled status in onStatusHelper: " + status);
        }
        break;
      }
    }

    /**
     * Forwards the arguments unchanged, including the raw byte lists; nothing is converted at this
     * level.
     */
    @Override
    public void onMatch(int fingerId, String userId, long groupId, ArrayList<Byte> data,
        ArrayList<Byte> extension) throws RemoteException
    {
      Log.d(TAG, "onMatch:  " + userId + " " + fingerId);
      if (receiver != null)
      {
        receiver.onMatch(fingerId, userId, groupId, data, extension);
      }
    }

    @Override
    public void onError(int error) throws RemoteException
    {
      Log.e(TAG, "onError " + error);
      if (receiver != null)
      {
        receiver.onError(error);
      }
    }

    /**
     * Entries are closed before the receiver is called, so a receiver that reacts by sending a new
     * request finds the answered one already gone from the state machine.
     */
    @Override
    public void onStatus(int status, ArrayList<Byte> extension) throws RemoteException
    {
      Log.d(TAG, "onStatus: " + status);
      onStatusHelper(status, extension);
      if (receiver != null)
      {
        receiver.onStatus(status, extension);
      }
    }

    @Override
    public void onEnroll(String userId, int fingerId, int remaining) throws RemoteException
    {
      Log.d(TAG, "onEnroll: " + userId + " " + fingerId);
      if (receiver != null)
      {
        receiver.onEnroll(userId, fingerId, remaining);
      }
    }

    @Override
    public void onRemove(String userId, int fingerId) throws RemoteException
    {
      Log.d(TAG, "onRemove: " + userId + " " + fingerId);
      if (receiver != null)
      {
        receiver.onRemove(userId, fingerId);
      }
    }

    @Override
    public void onEnumerate(String userId, int fingerId, int remaining) throws RemoteException
    {
      Log.d(TAG, "onEnumerate: " + userId + " " + fingerId);
      if (receiver != null)
      {
        receiver.onEnumerate(userId, fingerId, remaining);
      }
    }

    @Override
    public void onRemoveUser(String userId) throws RemoteException
    {
      Log.d(TAG, "onRemoveUser: " + userId);
      if (receiver != null)
      {
        receiver.onRemoveUser(userId);
      }
    }

    @Override
    public void onCaptureDebugData(ArrayList<CaptureDebugData> data) throws RemoteException
    {
      Log.d(TAG, "onCaptureDebugData");
      if (receiver != null)
      {
        receiver.onCaptureDebugData(data);
      }
    }

    /**
     * Logs only the width and forwards the byte list as the daemon gave it.
     */
    @Override
    public void onCapture(int width, int height, ArrayList<Byte> image) throws RemoteException
    {
      if (DEBUG)
      {
        Log.d(TAG, "onCapture: " + width);
      }

      if (receiver != null)
      {
        receiver.onCapture(width, height, image);
      }
    }
  }
}
