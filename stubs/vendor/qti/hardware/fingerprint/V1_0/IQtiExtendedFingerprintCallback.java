/*
 * Stand-in for the fingerprint HAL's HIDL callback interface (a device, not rebuilt here): the
 * events that the HAL, or MockDaemon in its place, sends to the service.
 */
package vendor.qti.hardware.fingerprint.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IQtiExtendedFingerprintCallback {

    void onEnroll(String userId, int fingerId, int remaining) throws RemoteException;

    void onRemove(String userId, int fingerId) throws RemoteException;

    void onEnumerate(String userId, int fingerId, int remaining) throws RemoteException;

    void onRemoveUser(String userId) throws RemoteException;

    void onCaptureDebugData(ArrayList<CaptureDebugData> data) throws RemoteException;

    void onMatch(int fingerId, String userId, long groupId, ArrayList<Byte> data,
            ArrayList<Byte> extension) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onStatus(int status, ArrayList<Byte> extension) throws RemoteException;

    void onCapture(int width, int height, ArrayList<Byte> image) throws RemoteException;

    /**
     * Empty and not extending HwBinder, unlike the generated HIDL Stub.
     */
    abstract class Stub implements IQtiExtendedFingerprintCallback {
    }
}
