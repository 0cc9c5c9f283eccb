/*
 * Builds a PATH string for child processes by merging the JVM's own PATH, a PATH echoed by a login
 * shell, and Android SDK tool directories. buildEnrichedPath drives the flow: it probes the shell,
 * resolves an SDK root, lists tool directories under it and under common install roots, merges
 * everything in order without duplicates, and logs whether adb and emulator can be found. Shell
 * probes run as child processes with a 5-second timeout, and a daemon thread collects their
 * output. The object keeps only two fixed fields, so calls share no changing state.
 */
package adb

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Host-aware executable discovery: enriches the JVM PATH with user login-shell
 * entries, SDK platform-tools/emulator dirs, and common install locations.
 */
object ShellPathResolver {

    /**
     * If the process PATH holds only these directories, it counts as bare and the login shell's
     * directories are placed ahead of it.
     */
    private val systemBinDirs = setOf("/usr/bin", "/bin", "/usr/sbin", "/sbin")
    /**
     * Captures the value after an optional export and ANDROID_HOME=, skipping an opening quote and
     * stopping at a quote, whitespace or #; for example, export ANDROID_HOME="$HOME/Android/Sdk"
     * yields $HOME/Android/Sdk.
     */
    private val androidHomePattern = Regex("""(?:export\s+)?ANDROID_HOME\s*=\s*["']?([^"'\s#]+)""")

    /**
     * On non-Windows hosts this can block for several seconds, since each shell probe may run
     * until its 5-second timeout.
     */
    fun buildEnrichedPath(): String {
        val processPath = System.getenv("PATH").orEmpty()
        val loginHome = System.getProperty("user.home").orEmpty()
        val loginPath = loginShellPath()
        val androidHome = findAndroidHome(loginHome)
        val sdkDirs = buildSdkToolDirs(androidHome, loginHome)
        val parts = mergePathDirs(loginPath, processPath, sdkDirs)
        logPathDiagnostics(parts, sdkDirs, loginPath, processPath, androidHome)
        return parts.joinToString(File.pathSeparator)
    }

    /** The process PATH goes first when it holds any non-system dir; otherwise the login shell PATH goes first. */
    fun mergePathDirs(loginPath: String, processPath: String, sdkDirs: List<String>): Set<String> {
        val processDirs = processPath.split(File.pathSeparator).filter { it.isNotBlank() }
        val loginDirs = loginPath.split(File.pathSeparator).filter { it.isNotBlank() }
        val processHasNonSystemDirs = processDirs.any { it !in systemBinDirs }
        val merged = LinkedHashSet<String>()
        // Example: process "/usr/bin:/bin" and login "/opt/x:/usr/bin" give only system dirs on
        // the process side, so the result is /opt/x, /usr/bin, /bin; a repeated dir keeps its
        // first position.
        if (processHasNonSystemDirs) merged += processDirs + loginDirs else merged += loginDirs + processDirs
        // SDK dirs come last, so a matching executable found earlier in PATH takes precedence.
        merged += sdkDirs
        return merged
    }

    /**
     * Precedence: the ANDROID_HOME variable, then ANDROID_SDK_ROOT, then the first rc-file
     * assignment that names an existing path, then SdkLocator's default.
     */
    private fun findAndroidHome(home: String): String? {
        return System.getenv("ANDROID_HOME")
            ?: System.getenv("ANDROID_SDK_ROOT")
            ?: findAndroidHomeInRcFiles(home)
            ?: SdkLocator.defaultSdkPath(home)
    }

    /**
     * The five subdirectories of androidHome are added without checking that they exist; only the
     * candidate roots below are checked for adb.
     */
    private fun buildSdkToolDirs(androidHome: String?, loginHome: String): List<String> {
        val sdkDirs = mutableListOf(
            "$androidHome${File.separator}platform-tools",
            "$androidHome${File.separator}emulator",
            "$androidHome${File.separator}tools",
            "$androidHome${File.separator}tools${File.separator}bin",
            "$androidHome${File.separator}cmdline-tools${File.separator}latest${File.separator}bin"
        )
        if (HostOs.isWindows()) {
            sdkDirs += listOfNotNull(
                System.getenv("ProgramFiles")?.let { "$it\\Android\\Android Studio\\bin" },
                System.getenv("LOCALAPPDATA")?.let { "$it\\Android\\Sdk\\platform-tools" }
            )
        } else {
            sdkDirs += listOf(
                "$loginHome/.local/bin",
                "/usr/local/bin",
                "/opt/homebrew/bin",
                "/opt/homebrew/sbin"
            )
        }
        // Each candidate root whose platform-tools holds adb adds both its platform-tools and its
        // emulator dir.
        for (root in listSdkCandidates(loginHome)) {
            if (SdkLocator.findExecutable("$root${File.separator}platform-tools", "adb") != null) {
                sdkDirs += "$root${File.separator}platform-tools"
                sdkDirs += "$root${File.separator}emulator"
            }
        }
        return sdkDirs
    }

    /** Common SDK roots per host. */
    private fun listSdkCandidates(home: String): List<String> = if (HostOs.isWindows()) {
        listOfNotNull(
            System.getenv("APPDATA")?.let { "$it\\Android\\Sdk" },
            System.getenv("ProgramFiles")?.let { "$it\\Android\\Sdk" }
        )
    } else {
        listOf(
            "$home/Android/Sdk",
            "$home/Library/Android/sdk",
            "/usr/local/share/android-sdk"
        )
    }

    private fun logPathDiagnostics(
        parts: Set<String>,
        sdkDirs: List<String>,
        loginPath: String,
        processPath: String,
        androidHome: String?
    ) {
        // Checks every merged directory, not just the SDK ones.
        val adbFound = parts.any { SdkLocator.findExecutable(it, "adb") != null }
        val emulatorFound = parts.any { SdkLocator.findExecutable(it, "emulator") != null }
        AppLogger.i("ProcessRunner", "PATH built — ${parts.size} dirs | adb=$adbFound | emulator=$emulatorFound | ANDROID_HOME=$androidHome")
        if (!adbFound) {
            AppLogger.w("ProcessRunner", "adb NOT found in enriched PATH!")
            AppLogger.w("ProcessRunner", "loginPath blank=${loginPath.isBlank()} | processPath dirs=${processPath.split(File.pathSeparator).size}")
            val androidDirs = sdkDirs.filter { it.contains("android", ignoreCase = true) }
            AppLogger.w("ProcessRunner", "Searched android dirs: $androidDirs")
        }
        if (!emulatorFound) {
            AppLogger.w("ProcessRunner", "emulator NOT found in enriched PATH!")
        }
    }

    /**
     * Tries a login shell (-lc) with each existing shell, accepting output that has a slash and is
     * over 20 characters. Then it falls back to interactive zsh with a looser test, and returns
     * empty if every probe fails.
     */
    private fun loginShellPath(): String {
        if (HostOs.isWindows()) return ""
        val shells = listOf("/bin/zsh", "/bin/bash").filter { File(it).exists() }
        return shells.firstNotNullOfOrNull { runShellForPath(it, "-lc") { s -> isLongPathLike(s) } }
            ?: runShellForPath("/bin/zsh", "-ic") { s -> containsSlash(s) }
            ?: ""
    }

    private fun runShellForPath(shell: String, flag: String, accept: (String) -> Boolean): String? =
        runProcessForPath(listOf(shell, flag, "echo \$PATH"), 5_000L, accept)

    /**
     * Returns null on timeout, a non-zero exit, unfinished reading, rejection by accept, or any
     * exception, such as a missing shell.
     */
    fun runProcessForPath(command: List<String>, timeoutMs: Long, accept: (String) -> Boolean): String? =
        try {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val buffer = StringBuilder()
            val reader = Thread({ readProcessOutput(process, buffer) }, "echo-path-reader").apply {
                isDaemon = true
                start()
            }
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) process.destroyForcibly()
            // Waits only for what remains of the same deadline; the minimum of 1 ms matters
            // because join(0) would wait forever.
            reader.join(TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(1L))
            // Output is used only when the reader thread has ended, so the buffer holds the
            // complete stream.
            val line = if (finished && !reader.isAlive && process.exitValue() == 0) {
                buffer.toString().trim()
            } else null
            // Takes the last line with both "/" and ":", so other lines that appear before it,
            // including merged stderr, are skipped; if there is none, it takes the last line.
            if (line != null && accept(line)) line
                .lines()
                .findLast { it.contains("/") && it.contains(":") }
                ?: line.lines().last()
            else null
        } catch (e: Exception) {
            null
        }

    /**
     * Rc files are tried in the listed order, and the first one yielding an existing directory
     * wins.
     */
    private fun findAndroidHomeInRcFiles(home: String): String? {
        if (HostOs.isWindows()) return null
        val rcFiles = listOf("/.zshrc", "/.zshenv", "/.zprofile", "/.bashrc", "/.bash_profile", "/.profile")
            .map { File("$home$it") }
            .filter { it.exists() }
        return rcFiles.firstNotNullOfOrNull { searchRcFileForHome(it, home) }
    }

    private fun searchRcFileForHome(file: File, home: String): String? {
        return try {
            // $HOME and every ~ are replaced with the home path before checking that the path
            // exists.
            file.readLines().firstNotNullOfOrNull { line ->
                androidHomePattern.find(line)?.groupValues?.get(1)
                    ?.replace("\$HOME", home)
                    ?.replace("~", home)
                    ?.takeIf { p -> File(p).exists() }
            }
        } catch (e: Exception) { null }
    }

    private fun isLongPathLike(s: String) = s.contains("/") && s.length > 20
    private fun containsSlash(s: String) = s.contains("/")

    /**
     * Reads until end of stream; use closes the reader afterward.
     */
    private fun readProcessOutput(process: Process, buffer: StringBuilder) {
        // Read errors are ignored; the caller treats missing output as no result.
        try { buffer.append(process.inputStream.bufferedReader().use { it.readText() }) }
        catch (e: Throwable) { }
    }
}
