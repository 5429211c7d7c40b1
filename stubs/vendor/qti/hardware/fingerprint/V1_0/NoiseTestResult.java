/* Stand-in for a fingerprint HAL HIDL struct (a device, not rebuilt here); only named in MockDaemon. */
package vendor.qti.hardware.fingerprint.V1_0;

/**
 * Empty, unlike a generated HIDL struct, which has parcel methods.
 */
public final class NoiseTestResult {
}
