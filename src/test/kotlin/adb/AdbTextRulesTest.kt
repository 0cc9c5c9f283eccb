/*
 * Checks the text rules behind adb calls (shell quoting, `adb devices` parsing and `adb forward
 * --list` lookup) on fixed strings, with no device or process.
 */
package adb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AdbTextRulesTest {

    @Test
    fun `quoting leaves safe arguments alone and quotes the rest for a device shell`() {
        assertEquals("sdcard/a-b_c.txt", ShellQuoter.quoteArg("sdcard/a-b_c.txt"))
        // An empty argument becomes two quotes, so the device shell still sees an argument there.
        assertEquals("''", ShellQuoter.quoteArg(""))
        assertEquals("cat 'it'\\''s here'", ShellQuoter.quoteArgs(listOf("cat", "it's here")))
    }

    @Test
    fun `device listing keeps serial and state, skipping daemon lines and bare serials`() {
        // Daemon chatter and the header line are skipped, a state followed by a parenthesised note
        // keeps only the words before it, and a serial with no state is dropped.
        val listing = """
            * daemon not running; starting now at tcp:5037
            List of devices attached
            * daemon started successfully
            emulator-5554	device
            R58M123	no permissions (user in plugdev group; are your udev rules wrong?)
            ZY22	unauthorized
            lonely
        """.trimIndent()
        assertEquals(
            listOf(
                AdbDeviceEntry("emulator-5554", "device"),
                AdbDeviceEntry("R58M123", "no permissions"),
                AdbDeviceEntry("ZY22", "unauthorized"),
            ),
            AdbDeviceParser.parseDevices(listing),
        )
    }

    @Test
    fun `findForwardPort reads the port paired with the one asked for`() {
        val listing = "emulator-5554 tcp:8600 tcp:8700\nZY22 tcp:9000 tcp:9100\n"
        // Only the line whose local port is 9000 matches, giving its remote 9100; 8700 appears
        // only as a remote port, so nothing is found.
        assertEquals(9100, AdbForwardParser.findForwardPort(listing, 9000))
        assertNull(AdbForwardParser.findForwardPort(listing, 8700))
    }
}
