/*
 * Exercises IosHierarchyDumper's lazy helper build and SimctlDeviceParser on mixed simctl output.
 * The first test runs in a fixed order, since each step depends on the binary and source state
 * left by the one before.
 */
package adb

import ge.devtool.app.util.ProcessRunner
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IosTest {

    @Test
    fun `ensureBinary builds the bundled helper once, rebuilds it when gone, and holds off after a failure`() {
        val binary = IosHierarchyDumper.dumpBinary
        val source = File(binary.parentFile, "ios_hierarchy_dump.swift")
        binary.delete()
        assertTrue(IosHierarchyDumper.ensureBinary())
        assertTrue(binary.canExecute())
        // The source written beside the binary must match the bundled resource text exactly.
        assertEquals(javaClass.getResource("/ios_hierarchy_dump.swift")!!.readText(), source.readText())
        assertTrue(ProcessRunner.runBlocking(listOf(binary.path)).stdout.startsWith("built by the swiftc stand-in"))

        // A zeroed modification time that survives ensureBinary shows an existing binary is
        // reused, not rebuilt.
        binary.setLastModified(0)
        assertTrue(IosHierarchyDumper.ensureBinary())
        assertEquals(0, binary.lastModified())

        binary.delete()
        assertTrue(IosHierarchyDumper.ensureBinary())
        assertTrue(binary.exists())

        // a source that can't be read fails the build; the next try is held off
        binary.delete()
        source.delete()
        source.mkdir()
        assertFalse(IosHierarchyDumper.ensureBinary())
        source.delete()
        // With the folder gone the source could be written again, yet ensureBinary still returns
        // false and builds nothing; this is the hold-off after a failure.
        assertFalse(IosHierarchyDumper.ensureBinary())
        assertFalse(binary.exists())
    }

    @Test
    fun `parseDevices reads the JSON among other text, with each device's runtime`() {
        val output = """
            xcrun: note: default developer dir {Xcode}
            {
              "devices" : {
                "com.apple.CoreSimulator.SimRuntime.iOS-17-5" : [
                  { "udid" : "A1", "name" : "iPhone {15} \"Pro\"", "state" : "Booted", "isAvailable" : true, "extra" : 1 },
                  { "name" : "No udid", "state" : "Shutdown" }
                ],
                "com.apple.CoreSimulator.SimRuntime.iOS-16-4" : [
                  { "udid" : "B2", "name" : "iPad", "state" : "Shutdown", "isAvailable" : false }
                ]
              }
            }
            done }
        """.trimIndent()
        // The JSON object is found amid leading and trailing text and braces inside strings; an
        // entry without udid is dropped and unknown keys such as extra are ignored.
        val devices = SimctlDeviceParser.parseDevices(output)!!
        assertEquals(
            listOf(
                SimctlDevice("A1", "iPhone {15} \"Pro\"", "Booted", "com.apple.CoreSimulator.SimRuntime.iOS-17-5", true),
                SimctlDevice("B2", "iPad", "Shutdown", "com.apple.CoreSimulator.SimRuntime.iOS-16-4", false),
            ),
            devices,
        )
        assertEquals(listOf(true, false), devices.map { it.isBooted })
        // Output with no JSON object gives null, while JSON without a devices key gives an empty
        // list.
        assertNull(SimctlDeviceParser.parseDevices("xcrun: error: unable to find utility \"simctl\""))
        assertEquals(emptyList<SimctlDevice>(), SimctlDeviceParser.parseDevices("{ \"runtimes\" : [] }"))
    }
}
