/*
 * Runs one shell command on an adb device through ProcessRunner and wraps launch errors and
 * failing exits in a Result.
 */
package ge.devtool.app.util

import adb.AdbException
import kotlin.time.Duration

/** Runs `adb -s <serial> shell <command>` and returns stdout as a string. */
internal suspend fun runAdbShell(
    serial: String,
    command: String,
    timeout: Duration,
    allowFailure: Boolean,
): Result<String> = runCatching {
    val output = ProcessRunner.run(
        command = listOf(AdbCommandRunner.adbPath, "-s", serial, "shell", command),
        timeout = timeout,
    ).getOrThrow()
    // With allowFailure set, stdout is returned even on a nonzero exit; otherwise the error
    // carries stdout and stderr, or "no output" when both are blank.
    if (output.exitCode != 0 && !allowFailure) {
        throw AdbException("ADB shell failed (exit ${output.exitCode}): ${output.combinedOutput.ifBlank { "no output" }}")
    }
    output.stdout
}
