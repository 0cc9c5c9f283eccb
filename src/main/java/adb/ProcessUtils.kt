/*
 * Builds, runs and tears down external processes. A configured ProcessBuilder is created, then
 * stdout and stderr are drained on pool threads while the caller waits for exit under a timeout. A
 * timeout or interruption kills the whole process tree. After exit, readers get up to two seconds
 * before the pipes are closed. Results come back as text or raw bytes with the exit code.
 */
@file:JvmName("ProcessUtils")

package adb

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

private const val STREAM_DRAIN_TIMEOUT_MS = 2000L

/**
 * Cached pool of daemon threads, so stream readers never keep the JVM alive.
 */
val threadPool: ExecutorService = Executors.newCachedThreadPool(::newDaemonThread)

fun buildProcessBuilder(
    cmd: List<String>,
    cwd: File?,
    extraEnv: Map<String, String>,
    redirectErrors: Boolean,
    removeEnvKey: (String) -> Boolean = { false },
): ProcessBuilder {
    // Only the executable name goes through resolveCommand, and arguments pass unchanged; an empty
    // cmd throws here.
    val pb = ProcessBuilder(listOf(ProcessRunner.resolveCommand(cmd.first())) + cmd.drop(1))
    if (redirectErrors) pb.redirectErrorStream(true)
    cwd?.let(pb::directory)
    with(ProcessRunner) { pb.applyEnvironment() }
    // Removal runs after applyEnvironment and before extraEnv, so extra entries survive even when
    // the predicate matches their key.
    pb.environment().keys.removeIf(removeEnvKey)
    extraEnv.forEach { (k, v) -> pb.environment()[k] = v }
    return pb
}

fun collectOutput(
    process: Process,
    cmd: List<String>,
    timeout: Duration,
    redirectErrors: Boolean,
    trim: Boolean,
): ProcessOutput {
    // Readers start before waiting so a full pipe cannot block the child from exiting.
    val stdoutDrain = StreamTextReader(process.inputStream)
    // With stderr merged into stdout there is no separate error stream to drain.
    val stderrDrain = if (redirectErrors) null else StreamTextReader(process.errorStream)
    awaitWithTimeout(process, cmd, timeout)
    awaitStreams(process, listOfNotNull(stdoutDrain, stderrDrain))
    val stdout = stdoutDrain.text()
    // stderr is always trimmed; the trim flag governs stdout only.
    val stderr = stderrDrain?.text().orEmpty()
    return ProcessOutput(
        exitCode = process.exitValue(),
        stdout = if (trim) stdout.trim() else stdout,
        stderr = stderr.trim(),
    )
}

// Raw stdout bytes (never decoded) paired with a trimmed stderr text.
fun runProcess(process: Process, cmd: List<String>, timeout: Duration): TaggedBytes {
    val stdoutBytes = ByteOutputCapture(process.inputStream)
    val stderrDrain = StreamTextReader(process.errorStream)
    awaitWithTimeout(process, cmd, timeout)
    awaitStreams(process, listOf(stdoutBytes, stderrDrain))
    return TaggedBytes(
        exitCode = process.exitValue(),
        data = stdoutBytes.snapshotBytes(),
        stderr = stderrDrain.text().trim(),
    )
}

fun killProcessTree(process: Process) {
    // Kills descendants first, then the process itself; closing the pipes also unblocks any
    // readers.
    process.descendants().forEach(ProcessHandle::destroyForcibly)
    process.destroyForcibly()
    closeQuietly(process.inputStream)
    closeQuietly(process.errorStream)
}

fun streamLinesAsync(process: Process, onLine: (String) -> Unit, onComplete: () -> Unit) {
    // Uses a dedicated thread outside the shared pool. A failing onLine is logged and skipped, and
    // onComplete runs once however reading ends.
    val reader = Thread {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    try {
                        onLine(line)
                    } catch (e: Exception) {
                        AppLogger.w("ProcessLifecycle", "output line callback failed", e)
                    }
                }
            }
        } catch (e: IOException) {
            // Stream was closed; nothing to do.
        } finally {
            runCatching(onComplete)
        }
    }
    reader.start()
}

private fun awaitWithTimeout(process: Process, cmd: List<String>, timeout: Duration) {
    val completed = try {
        // Waits in whole milliseconds, so a sub-millisecond timeout becomes zero and succeeds only
        // if the process has already exited.
        process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
        killProcessTree(process)
        throw e
    }

    if (!completed) {
        killProcessTree(process)
        throw ProcessTimeoutException(
            "Process timed out after $timeout: ${cmd.joinToString(" ")}",
        )
    }
}

private fun awaitStreams(process: Process, streams: List<FutureWaiter>) {
    val allDone = try {
        // all stops at the first reader that is not done in time, so later readers are not waited
        // on; each gets up to two seconds.
        streams.all { it.awaitCompletion(STREAM_DRAIN_TIMEOUT_MS) }
    } catch (e: InterruptedException) {
        killProcessTree(process)
        throw e
    }

    if (!allDone) {
        // Closing the pipes makes readers still blocked on them stop.
        closeQuietly(process.inputStream)
        closeQuietly(process.errorStream)
    }
}

private fun newDaemonThread(r: Runnable) = Thread(r, "process-output-reader").apply { isDaemon = true }

private fun closeQuietly(stream: InputStream) {
    try {
        stream.close()
    } catch (e: Exception) {
    }
}
