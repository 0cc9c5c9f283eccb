package ge.devtool.app.util

import adb.SdkLocator
import adb.ShellPathResolver
import adb.TaggedBytes
import adb.buildProcessBuilder
import adb.collectOutput
import adb.runProcess
import adb.streamLinesAsync
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

object ProcessRunner {

    private val DEFAULT_TIMEOUT = 30.seconds

    /**
     * Volatile so a refresh on one thread is seen by the others; two first callers may both build
     * the PATH, and the later write wins.
     */
    @Volatile
    private var cachedPath: String? = null

    /** Builds a platform-appropriate shell command (cmd.exe on Windows, sh elsewhere). */
    fun buildShellCommand(command: String): List<String> =
        if (HostOs.isWindows()) listOf("cmd.exe", "/c", command)
        else listOf("sh", "-c", command)

    /** Returns the PATH built by [ShellPathResolver], cached after the first call. */
    fun getCachedPath(): String =
        cachedPath ?: ShellPathResolver.buildEnrichedPath().also { cachedPath = it }

    /** Rebuilds the cached PATH. */
    fun refreshPathCache() {
        cachedPath = ShellPathResolver.buildEnrichedPath()
        AppLogger.i("ProcessRunner", "PATH cache refreshed")
    }

    /** Configures PATH, ANDROID_HOME, and ANDROID_SDK_ROOT on this process builder. */
    fun ProcessBuilder.applyEnvironment(): ProcessBuilder {
        environment()["PATH"] = getCachedPath()
        if (HostOs.isWindows()) {
            // Windows spells this variable Path, so the enriched value is written under that key
            // too.
            environment()["Path"] = getCachedPath()
        }

        val userHome = System.getProperty("user.home") ?: ""
        // ANDROID_HOME wins over ANDROID_SDK_ROOT; the default SDK location is used only when it
        // exists on disk.
        val androidHome = System.getenv("ANDROID_HOME")
            ?: System.getenv("ANDROID_SDK_ROOT")
            ?: SdkLocator.defaultSdkPath(userHome).takeIf { File(it).exists() }
        if (androidHome != null) {
            // putIfAbsent keeps any value already in the builder's environment, so a user's own
            // setting is never overwritten.
            environment().putIfAbsent("ANDROID_HOME", androidHome)
            environment().putIfAbsent("ANDROID_SDK_ROOT", androidHome)
        }
        return this
    }

    /** Resolves a command name to its full path using the cached PATH; returns the name unchanged if not found. */
    fun resolveCommand(command: String): String {
        // Absolute paths are returned as given, even when the file does not exist.
        if (File(command).isAbsolute) return command
        for (dir in getCachedPath().split(File.pathSeparator)) {
            // The first PATH directory with a match wins; within a directory, extensions are tried
            // in SdkLocator's order.
            for (ext in SdkLocator.executableExtensions) {
                val candidate = File(dir, "$command$ext")
                // Windows skips the executable check; elsewhere a file that exists but cannot be
                // executed is passed over.
                if (candidate.exists() && (HostOs.isWindows() || candidate.canExecute())) {
                    return candidate.absolutePath
                }
            }
        }
        return command
    }

    /** Returns true if [command] can be resolved on the current PATH or is an existing absolute path. */
    fun isCommandAvailable(command: String): Boolean =
        resolveCommand(command) != command || File(command).let { it.isAbsolute && it.exists() }

    /** Runs a command and waits for its output. */
    fun runBlocking(
        command: List<String>,
        workingDirectory: File? = null,
        timeout: Duration = DEFAULT_TIMEOUT,
        environment: Map<String, String> = emptyMap(),
        mergeErrorStream: Boolean = false,
        trimOutput: Boolean = true,
    ): ProcessOutput = runFiltered(
        command, workingDirectory, timeout, environment,
        mergeErrorStream, trimOutput,
    )

    /** Runs a command without the environment keys that [removeEnvKey] matches and collects its output into a [ProcessOutput]. */
    fun runFiltered(
        command: List<String>,
        workingDirectory: File? = null,
        timeout: Duration = DEFAULT_TIMEOUT,
        environment: Map<String, String> = emptyMap(),
        mergeErrorStream: Boolean = false,
        trimOutput: Boolean = true,
        removeEnvKey: (String) -> Boolean = { false },
    ): ProcessOutput {
        val process = buildProcessBuilder(
            command, workingDirectory, environment, mergeErrorStream, removeEnvKey,
        ).start()
        return collectOutput(process, command, timeout, mergeErrorStream, trimOutput)
    }

    /** Runs a command without the environment keys that [removeEnvKey] matches and returns its result as [TaggedBytes]. */
    fun runFilteredSession(
        command: List<String>,
        timeout: Duration = DEFAULT_TIMEOUT,
        environment: Map<String, String> = emptyMap(),
        removeEnvKey: (String) -> Boolean = { false },
    ): TaggedBytes {
        val process = buildProcessBuilder(
            command, null, environment, false, removeEnvKey,
        ).start()
        return runProcess(process, command, timeout)
    }

    /** Suspending variant — runs [runBlocking] on [Dispatchers.IO], rethrowing cancellation. */
    suspend fun run(
        command: List<String>,
        workingDirectory: File? = null,
        timeout: Duration = DEFAULT_TIMEOUT,
        environment: Map<String, String> = emptyMap(),
    ): Result<ProcessOutput> = runCatching {
        // runInterruptible interrupts the blocking wait when the coroutine is cancelled.
        runInterruptible(Dispatchers.IO) {
            runBlocking(command, workingDirectory, timeout, environment)
        }
    }.also { result ->
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
    }

    /** Starts a process and passes its output lines to [onLine]; [onDone] is invoked when it ends. */
    fun runStreaming(
        command: List<String>,
        workingDirectory: File? = null,
        environment: Map<String, String> = emptyMap(),
        onLine: (String) -> Unit,
        onDone: () -> Unit = {},
    ): Process {
        // stderr is merged so onLine sees both streams; the process is not awaited, and stopping
        // it is left to the caller.
        val process = buildProcessBuilder(
            command, workingDirectory, environment, true,
        ).start()
        streamLinesAsync(process, onLine, onDone)
        return process
    }
}
