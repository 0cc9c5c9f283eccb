/*
 * Makes sure a runnable helper for dumping the iOS view hierarchy exists, building it from a Swift
 * source shipped as a class-path resource. Callers invoke ensureBinary and then run dumpBinary.
 * ensureBinary reuses the existing binary when the source copy stored beside it matches the
 * resource, and otherwise writes the source and runs swiftc, then codesign. The compiled flag and
 * lastFailureTime carry state between calls, and the synchronized entry point keeps concurrent
 * callers from compiling at once.
 */
package adb

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Compiles (once) the bundled Swift source `ios_hierarchy_dump.swift` into a helper binary
 * in the app data directory and exposes the path to that binary.
 */
object IosHierarchyDumper {

    private val dataDir: File = AppPaths.dataDir
    val dumpBinary: File = File(dataDir, "ios_hierarchy_dump")
    private val dumpSource: File = File(dataDir, "ios_hierarchy_dump.swift")

    private val compileTimeout: Duration = 60.seconds
    private val signTimeout: Duration = 10.seconds

    /**
     * Set after a successful compile or a matching source check, so later calls skip reading the
     * resource.
     */
    @Volatile
    private var compiled = false

    /**
     * Time in milliseconds of the last failed attempt, cleared on success; it drives the
     * one-minute retry throttle.
     */
    private var lastFailureTime: Long? = null

    /**
     * Returns true when the iOS hierarchy dump binary is ready to use. Idempotent — subsequent
     * calls return immediately when the binary already exists and matches the bundled source.
     */
    @Synchronized
    fun ensureBinary(): Boolean {
        if (compiled && dumpBinary.exists()) return true

        val success = try {
            dataDir.mkdirs()

            val bundled = readSourceResource() ?: return false

            val existingSource = if (dumpSource.exists()) dumpSource.readText() else ""
            // The stored source copy acts as a version stamp: any difference from the bundled text
            // forces a rebuild.
            if (dumpBinary.exists() && existingSource == bundled) {
                compiled = true
                return true
            }

            // Throttle retries after a failed compile.
            lastFailureTime?.let { if (System.currentTimeMillis() - it < 60_000) return false }

            dumpSource.writeText(bundled)
            compile()
        } catch (e: Exception) {
            AppLogger.e("IosHierarchyDumpBinary", "ensure failed: ${e.message}", e)
            false
        }
        // Example: a failure at time t makes calls before t+60s return false without compiling,
        // and a call after that retries.
        lastFailureTime = if (success) null else System.currentTimeMillis()
        return success
    }

    private fun readSourceResource(): String? {
        val stream = IosHierarchyDumper::class.java.getResourceAsStream("/ios_hierarchy_dump.swift")
        if (stream == null) {
            AppLogger.e("IosHierarchyDumpBinary", "ios_hierarchy_dump.swift not found in resources")
            return null
        }
        return stream.use { it.bufferedReader(Charsets.UTF_8).readText() }
    }

    private fun compile(): Boolean {
        val swiftc = ProcessRunner.resolveCommand("swiftc")
        AppLogger.d("IosHierarchyDumpBinary", "Compiling iOS binary: $swiftc")
        val result = ProcessRunner.runBlocking(
            listOf(
                swiftc,
                "-O",
                dumpSource.absolutePath,
                "-o",
                dumpBinary.absolutePath,
            ),
            timeout = compileTimeout,
            mergeErrorStream = true,
        )

        // Only the first 500 characters of the merged compiler output are logged.
        if (result.exitCode != 0) {
            AppLogger.e(
                "IosHierarchyDumpBinary",
                "iOS binary compilation failed: exit=${result.exitCode} output=${result.stdout.take(500)}",
            )
            return false
        }

        dumpBinary.setExecutable(true)
        signBinary()
        compiled = true
        AppLogger.i("IosHierarchyDumpBinary", "iOS binary compiled successfully")
        return true
    }

    private fun signBinary() {
        try {
            // Signing is best effort: exceptions are logged as warnings and a non-zero exit code
            // is only logged, so compile still reports success.
            val result = ProcessRunner.runBlocking(
                listOf("codesign", "-s", "-", "-f", dumpBinary.absolutePath),
                timeout = signTimeout,
                mergeErrorStream = true,
            )
            AppLogger.d(
                "IosHierarchyDumpBinary",
                "iOS binary signed: exit=${result.exitCode} ${result.stdout}",
            )
        } catch (e: Exception) {
            AppLogger.w("IosHierarchyDumpBinary", "Failed to sign iOS binary (non-fatal): ${e.message}")
        }
    }
}
