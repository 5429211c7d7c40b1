/* Stand-in for the fingerprint HAL's HIDL struct (a device, not rebuilt here). */
package vendor.qti.hardware.fingerprint.V1_0;

import java.util.ArrayList;

/**
 * Lacks the equals, hashCode and parcel methods that hidl-gen adds.
 */
public final class FrameworkInfo {
    public int status;
    public ArrayList<Integer> version = new ArrayList<>();
    public String capabilities = new String();
}
