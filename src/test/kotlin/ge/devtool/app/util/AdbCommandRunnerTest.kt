/*
 * Exercises AdbCommandRunner's text, raw, file, forward and byte calls, plus the package's
 * runAdbShell and execForBytesCatching. All tests share one device tree seeded once by makeDevice;
 * PER_CLASS lets that @BeforeAll be an instance method.
 */
package ge.devtool.app.util

import adb.AdbException
import adb.AdbForwardParser
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** Runs against stubs/adb, with devices in the folder that the test run names in ADB_STUB_DEVICES. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdbCommandRunnerTest {

    /**
     * If the variable is unset, getenv gives null and the File constructor throws, so the class
     * can't be built.
     */
    private val devices = File(System.getenv("ADB_STUB_DEVICES"))
    private val serial = "emulator-5554"
    /**
     * Every byte value from 0 to 255 once, so any decoding or newline translation in transit shows
     * up as a mismatch.
     */
    private val blob = ByteArray(256) { it.toByte() }

    @BeforeAll
    fun makeDevice() {
        // Clearing first keeps leftover device folders from an earlier run out of listDevices.
        devices.deleteRecursively()
        File(devices, "$serial/sdcard").mkdirs()
        File(devices, "$serial/sdcard/notes.txt").writeText("hello\n")
        File(devices, "$serial/sdcard/blob.bin").writeBytes(blob)
    }

    @Test
    fun `shell gives stdout and fails on a non-zero exit unless told otherwise`() = runBlocking {
        assertEquals("hello", AdbCommandRunner.execute(serial, "shell", "cat sdcard/notes.txt"))
        // No device is named, which works here because only one device folder exists.
        assertEquals("hello", AdbCommandRunner.shell(null, "cat sdcard/notes.txt").getOrThrow())
        assertTrue(AdbCommandRunner.shell(serial, "echo partial; exit 5").isFailure)
        assertEquals("partial", AdbCommandRunner.shell(serial, "echo partial; exit 5", quiet = true).getOrThrow())
        assertEquals(7, AdbCommandRunner.rawOutput(args = arrayOf("shell", "exit 7")).getOrThrow().exitCode)
        // allowFailure = false turns stderr and a non-zero exit into AdbException; with true, the
        // empty stdout is returned.
        val failed = runAdbShell(serial, "echo bad >&2; exit 2", 10.seconds, allowFailure = false)
        assertTrue(failed.exceptionOrNull() is AdbException)
        assertEquals("", runAdbShell(serial, "exit 2", 10.seconds, allowFailure = true).getOrThrow())
        assertTrue(AdbCommandRunner.shell("no-such-device", "ls").isFailure)
    }

    @Test
    fun `listDevices gives serial and state of each device`() = runBlocking {
        val second = File(devices, "R58M123").apply { mkdirs() }
        try {
            assertEquals(
                setOf(serial to "device", "R58M123" to "device"),
                AdbCommandRunner.listDevices().getOrThrow().toSet(),
            )
        } finally {
            // Removed in finally so the other tests, which pass a null serial, still see one
            // device.
            second.delete()
        }
    }

    @Test
    fun `listLines lists the device's files`() = runBlocking {
        assertEquals(listOf("sdcard"), AdbCommandRunner.listLines(serial).getOrThrow())
    }

    @Test
    fun `pull and pullFile copy a device file, making missing folders`() = runBlocking {
        val target = Files.createTempDirectory("pull").toFile()
        val pulled = File(target, "a/b/notes.txt")
        AdbCommandRunner.pull(null, "/sdcard/notes.txt", pulled).getOrThrow()
        assertEquals("hello\n", pulled.readText())
        assertTrue(AdbCommandRunner.pull(serial, "/sdcard/missing.txt", File(target, "m.txt")).isFailure)

        val copied = File(target, "c/d/notes.txt")
        AdbCommandRunner.pullFile(serial, "/sdcard/notes.txt", copied)
        assertEquals("hello\n", copied.readText())
        // pullFile also appends an audit line under AppPaths.dataDir, checked as the file's last
        // line.
        assertTrue(File(AppPaths.dataDir, "audit.log").readLines().last().contains("pull device=$serial remote=/sdcard/notes.txt"))
        // pullFile throws where pull returns a failed Result.
        assertThrows<RuntimeException> { AdbCommandRunner.pullFile(serial, "/sdcard/missing.txt", File(target, "m.txt")) }
        // Ends the block on Unit so the test method returns void, as JUnit requires, instead of
        // the caught exception.
        Unit
    }

    @Test
    fun `forwardPort records the rule`() = runBlocking {
        AdbCommandRunner.forwardPort(serial, 8600, 8700).getOrThrow()
        // Reads the rule back with the listing parser: local 8600 maps to 8700.
        assertEquals(8700, AdbForwardParser.findForwardPort(AdbCommandRunner.execute(null, "forward", "--list"), 8600))
    }

    @Test
    fun `exec-out gives bytes unchanged, and AdbException with the exit code on failure`() = runBlocking {
        assertArrayEquals(blob, AdbCommandRunner.execForBytes(serial, arrayOf("cat", "sdcard/blob.bin")).getOrThrow())
        val failed = execForBytesCatching(serial, arrayOf("sh", "-c", "echo broken >&2; exit 3"), 10.seconds)
        val error = failed.exceptionOrNull()
        assertTrue(error is AdbException)
        // The message joins the exit code with the trimmed stderr.
        assertEquals("ADB exec-out failed (exit 3): broken", error!!.message)
    }
}
