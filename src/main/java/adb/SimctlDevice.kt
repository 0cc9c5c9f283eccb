/*
 * One simulator device entry; booted means state is exactly Booted.
 */
package adb

data class SimctlDevice(
    val udid: String,
    val name: String,
    val state: String,
    val runtime: String,
    val isAvailable: Boolean,
) {
    val isBooted: Boolean get() = state == "Booted"

    companion object
}
