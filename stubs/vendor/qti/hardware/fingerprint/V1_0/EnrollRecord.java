/* Stand-in for the fingerprint HAL's HIDL struct (a device, not rebuilt here). */
package vendor.qti.hardware.fingerprint.V1_0;

import java.util.ArrayList;

/**
 * Lacks the equals, hashCode and parcel methods that hidl-gen adds.
 */
public final class EnrollRecord {
    public int status;
    public String enrolleeId = new String();
    public long enrollmentDate;
    public ArrayList<String> fingers = new ArrayList<>();
    public int dbStatus;
}
