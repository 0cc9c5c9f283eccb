package adb

/**
 * An entry of the adb devices listing.
 * @param serial serial number of the device
 * @param state device state, e.g. "no permissions"
 */
data class AdbDeviceEntry(val serial: String, val state: String)
