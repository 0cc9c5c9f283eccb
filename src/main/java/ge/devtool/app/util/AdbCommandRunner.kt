/*
 * Runs the adb command-line tool by building an argument list that starts with adbPath and, when a
 * device serial is given, adds "-s <serial>". Blocking methods return output directly and let
 * exceptions propagate. The suspend variants do the same work on Dispatchers.IO and return
 * failures as Result values instead of throwing. exec-out calls start their process separately and
 * return raw bytes rather than text.
 */
package ge.devtool.app.util

import adb.AdbDeviceParser
import adb.AdbException
import adb.buildProcessBuilder
import adb.runProcess
import adb.ShellQuoter
import ge.devtool.app.storage.AuditLog
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AdbCommandRunner {

    @Volatile
    var adbPath: String = "adb"
        private set

    val defaultTimeout: Duration = 30.seconds

    /**
     * Synchronous adb call with the default timeout.
     */
    fun execute(device: String?, vararg args: String): String =
        executeWithTimeout(device, defaultTimeout, *args)

    /**
     * Returns stdout without checking the exit code, so a failed adb call can still return
     * normally.
     */
    fun executeWithTimeout(device: String?, timeout: Duration, vararg args: String): String =
        executeForOutput(device, timeout, *args).stdout

    /**
     * For example, device "emulator-5554" with args ("shell", "ls") builds adb -s emulator-5554
     * shell ls. A null device leaves out -s, so adb picks its own target.
     */
    fun executeForOutput(device: String?, timeout: Duration, vararg args: String): ProcessOutput {
        val command = buildList {
            add(adbPath)
            if (device != null) { add("-s"); add(device) }
            addAll(args)
        }
        return ProcessRunner.runBlocking(command, timeout = timeout)
    }

    /**
     * Pull a file from device to local path.
     */
    fun pullFile(device: String, remote: String, local: File) {
        // The audit entry is written before the pull runs, so failed attempts are recorded too.
        AuditLog.log("ADB", "pull", device, "remote=$remote local=${local.absolutePath}")
        // Creates the destination directory first so adb has somewhere to write the file.
        local.parentFile?.mkdirs()
        val command = listOf(adbPath, "-s", device, "pull", remote, local.absolutePath)
        val out = ProcessRunner.runBlocking(command)
        if (out.exitCode != 0) throw RuntimeException("ADB pull failed: ${out.combinedOutput}")
    }

    // ── async variants (run on Dispatchers.IO) ─────────────────────

    suspend fun shell(
        device: String?,
        command: String,
        timeout: Duration = defaultTimeout,
        quiet: Boolean = false,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val out = executeForOutput(device, timeout, "shell", command)
            // With quiet set, a non-zero exit is ignored and whatever stdout was produced is
            // returned as a success.
            if (!quiet && out.exitCode != 0) throw RuntimeException("ADB shell failed: ${out.combinedOutput}")
            out.stdout
        }
    }

    suspend fun execForBytes(
        device: String,
        args: Array<String>,
        timeout: Duration = defaultTimeout,
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching { execOut(device, args.toList(), timeout) }
    }

    fun runExecOut(device: String, args: List<String>, timeout: Duration): Result<ByteArray> =
        runCatching { execOut(device, args, timeout) }

    private fun execOut(device: String, args: List<String>, timeout: Duration): ByteArray {
        // All args are joined by ShellQuoter into a single quoted argument after exec-out, which
        // returns the command's raw binary output.
        val command = listOf(adbPath, "-s", device, "exec-out", ShellQuoter.quoteArgs(args))
        val process = buildProcessBuilder(command, null, emptyMap(), false).start()
        val out = runProcess(process, command, timeout)
        if (out.exitCode == 0) return out.data
        // If stderr is blank, the message falls back to "no output" so it is never empty.
        val msg = out.stderr.ifBlank { "no output" }
        throw AdbException("ADB exec-out failed (exit ${out.exitCode}): $msg")
    }

    /**
     * Unlike pullFile, this accepts a null device, applies the caller's timeout and writes no
     * audit entry.
     */
    suspend fun pull(device: String?, remote: String, local: File, timeout: Duration = defaultTimeout): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                local.parentFile?.mkdirs()
                val out = executeForOutput(device, timeout, "pull", remote, local.absolutePath)
                if (out.exitCode != 0) throw RuntimeException("ADB pull failed: ${out.combinedOutput}")
            }
        }

    suspend fun forwardPort(device: String?, localPort: Int, remotePort: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // For example, ports 8080 and 9000 become "tcp:8080" and "tcp:9000". The output is
                // discarded, so the Result fails only if execute throws.
                execute(device, "forward", "tcp:$localPort", "tcp:$remotePort")
                Unit
            }
        }

    suspend fun listLines(device: String?): Result<List<String>> =
        withContext(Dispatchers.IO) {
            // Splits the output into lines and drops blank ones, such as the empty line after a
            // trailing newline.
            runCatching { execute(device, "shell", "ls").lines().filter { it.isNotBlank() } }
        }

    suspend fun listDevices(): Result<List<Pair<String, String>>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // skip the "List of devices attached" header, then "<serial> <state>" per line
                AdbDeviceParser.parseDevices(execute(null, "devices")).map { it.serial to it.state }
            }
        }

    suspend fun rawOutput(
        device: String? = null,
        args: Array<String>,
        timeout: Duration = defaultTimeout,
    ): Result<ProcessOutput> = withContext(Dispatchers.IO) {
        // Returns the full ProcessOutput even when the exit code is non-zero, leaving the caller
        // to judge success.
        runCatching { executeForOutput(device, timeout, *args) }
    }
}
