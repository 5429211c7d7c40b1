/* Stand-in for a fingerprint HAL HIDL interface (a device, not rebuilt here); only named in MockDaemon. */
package vendor.qti.hardware.fingerprint.V1_0;

/**
 * Empty and not extending IBase, unlike a generated HIDL interface.
 */
public interface IQfpAndroidServices {
}
