/*
 * Exercises ProcessRunner's blocking, filtered, byte, streaming and suspending runs, its timeout
 * kill, and the PATH enrichment shared with SdkLocator and ShellPathResolver. Each case is a short
 * shell script built through buildShellCommand.
 */
package ge.devtool.app.util

import adb.ProcessTimeoutException
import adb.SdkLocator
import adb.ShellPathResolver
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProcessRunnerTest {

    private fun sh(script: String) = ProcessRunner.buildShellCommand(script)

    @Test
    fun `runBlocking collects exit code, stdout, stderr, merged stream, folder and environment`() {
        val dir = Files.createTempDirectory("runner").toFile()
        val out = ProcessRunner.runBlocking(
            sh("pwd; echo \"[\$GREETING]\"; echo oops >&2; exit 3"),
            workingDirectory = dir,
            environment = mapOf("GREETING" to "hi"),
        )
        // Output is trimmed; canonicalPath covers a temp folder reached through a symlink that pwd
        // resolves.
        assertEquals(ProcessOutput(3, "${dir.canonicalPath}\n[hi]", "oops"), out)
        // Merging sends stderr into stdout, leaving stderr empty, and keeps the order the lines
        // were written.
        assertEquals(ProcessOutput(0, "a\nb", ""), ProcessRunner.runBlocking(sh("echo a; echo b >&2"), mergeErrorStream = true))
        // untrimmed output, and an inherited variable taken out by the filter
        val filtered = ProcessRunner.runFiltered(sh("echo \"[\$HOME]\""), trimOutput = false, removeEnvKey = { it == "HOME" })
        assertEquals("[]\n", filtered.stdout)
        // A program that can't be started gives a failed Result rather than a throw.
        assertTrue(runBlocking { ProcessRunner.run(listOf("/no/such/tool")) }.isFailure)
    }

    @Test
    fun `a command past its timeout is killed with its children`() {
        val pidFile = File.createTempFile("child", ".pid")
        assertThrows<ProcessTimeoutException> {
            // The shell backgrounds sleep, records its pid and waits; the timeout must kill that
            // grandchild too, not only the shell.
            ProcessRunner.runBlocking(sh("sleep 30 & echo \$! > ${pidFile.path}; wait"), timeout = 500.milliseconds)
        }
        val child = ProcessHandle.of(pidFile.readText().trim().toLong())
        // If the child still exists, wait up to five seconds for it to exit before checking.
        child.ifPresent { it.onExit().get(5, TimeUnit.SECONDS) }
        assertFalse(child.map { it.isAlive }.orElse(false))
    }

    @Test
    fun `runFilteredSession gives stdout bytes unchanged with exit code and stderr`() {
        val out = ProcessRunner.runFilteredSession(sh("printf '\\000\\377A\\n'; echo warn >&2; exit 4"))
        assertEquals(4, out.exitCode)
        // The printf octal escapes give 0, 255 (-1 as a signed byte), 'A' and a newline, so the
        // bytes are neither decoded nor trimmed.
        assertArrayEquals(byteArrayOf(0, -1, 65, 10), out.data)
        assertEquals("warn", out.stderr)
    }

    @Test
    fun `runStreaming hands on each line in order, then calls onDone`() {
        val lines = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(1)
        ProcessRunner.runStreaming(sh("echo one; echo two >&2; echo three"), onLine = { lines += it }, onDone = { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The stderr line arrives in the same stream, in write order.
        assertEquals(listOf("one", "two", "three"), lines)
    }

    @Test
    fun `tools are found on the enriched PATH, which children get with the SDK folder`() {
        val stubs = File("stubs").absoluteFile
        ProcessRunner.refreshPathCache()
        assertEquals(File(stubs, "adb").path, ProcessRunner.resolveCommand("adb"))
        assertTrue(ProcessRunner.isCommandAvailable("adb"))
        // An unknown tool name comes back unchanged.
        assertEquals("no-such-tool", ProcessRunner.resolveCommand("no-such-tool"))
        assertFalse(ProcessRunner.isCommandAvailable("no-such-tool"))
        assertEquals(File(stubs, "swiftc").path, SdkLocator.findExecutable(stubs.path, "swiftc"))

        val sdk = File(SdkLocator.defaultSdkPath(System.getProperty("user.home"))).apply { mkdirs() }
        // An inherited ANDROID_SDK_ROOT, then ANDROID_HOME, takes precedence over the default SDK
        // folder in the expected value.
        val expectedSdk = System.getenv("ANDROID_SDK_ROOT") ?: System.getenv("ANDROID_HOME") ?: sdk.path
        val env = ProcessRunner.runBlocking(sh("echo \"\$PATH|\$ANDROID_SDK_ROOT\"")).stdout
        // Children see exactly the cached PATH and the chosen SDK folder.
        assertEquals("${ProcessRunner.getCachedPath()}|$expectedSdk", env)
    }

    @Test
    fun `mergePathDirs puts the process PATH first only when it holds a non-system folder`() {
        val sdkDirs = listOf("/sdk/platform-tools")
        // /opt/tools is not a system folder, so the process PATH leads, then the login entries not
        // already present, then the SDK dirs; /usr/bin appears once.
        assertEquals(
            listOf("/opt/tools", "/usr/bin", "/login/bin", "/sdk/platform-tools"),
            ShellPathResolver.mergePathDirs("/login/bin:/usr/bin", "/opt/tools:/usr/bin", sdkDirs).toList(),
        )
        // When the process PATH holds only system folders, it comes after the login PATH, and the
        // SDK dirs still go last.
        assertEquals(
            listOf("/login/bin", "/usr/bin", "/bin", "/sdk/platform-tools"),
            ShellPathResolver.mergePathDirs("/login/bin:/usr/bin", "/usr/bin:/bin", sdkDirs).toList(),
        )
    }
}
