package ge.devtool.app.util

import kotlin.time.Duration

/** Runs the given adb arguments for [serial] and returns the resulting bytes, wrapping failures in Result. */
internal fun execForBytesCatching(
    serial: String,
    args: Array<String>,
    timeout: Duration,
): Result<ByteArray> = runCatching {
    // getOrThrow lets the runner's own failure surface as the failure of this single Result.
    AdbCommandRunner.runExecOut(serial, args.toList(), timeout).getOrThrow()
}
