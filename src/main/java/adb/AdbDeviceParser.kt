/*
 * Parses adb devices output: lines after the "List of devices" header, minus "*" lines, become
 * AdbDeviceEntry values via parseLine.
 */
package adb

internal object AdbDeviceParser {
    fun parseDevices(s: String) = s.lineSequence()
            .map(String::trim)
            .dropWhile { !it.startsWith("List of devices", true) }
            .drop(1)
            .filterNot { it.startsWith("*") }
            .mapNotNull(::parseLine)
            .toList()

    private fun parseLine(l: String): AdbDeviceEntry? {
        val parts = l.split(WHITESPACE)
        // Lines with fewer than two tokens, such as blank ones, give null and mapNotNull drops
        // them.
        if (parts.size < 2) return null
        // "no permissions" is split into two parts by the whitespace split
        val status = if (parts[1] == "no" && parts.getOrNull(2) == "permissions") {
            "no permissions"
        } else parts[1]
        return AdbDeviceEntry(parts[0], status)
    }

    private val WHITESPACE = Regex("\\s+")
}
