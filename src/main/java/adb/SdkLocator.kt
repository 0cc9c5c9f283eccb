package adb

import ge.devtool.app.storage.HostOs
import java.io.File

object SdkLocator {

    // Executable lookup is platform-shaped: on Windows the bare name is tried first, then
    // each extension that PATHEXT marks as executable (platform-tools\adb.exe). On other
    // systems only the bare name is used.
    val executableExtensions: List<String> = if (HostOs.isWindows()) {
        // PATHEXT normally arrives as `.EXE;.BAT;…`; normalise each entry to a lowercase
        // `.ext` form so the lookup is stable regardless of how it's cased or dotted.
        val pathExtFromEnv = System.getenv("PATHEXT")
            ?.split(';')
            ?.filter { it.isNotBlank() }
            ?.map { ext -> if (ext.startsWith(".")) ext.lowercase() else ".${ext.lowercase()}" }
        (pathExtFromEnv ?: listOf(".exe", ".bat", ".cmd", ".com")).let { listOf("") + it }
    } else {
        listOf("")
    }

    /**
     * On Windows, the environment variables take precedence over homeDir.
     */
    fun defaultSdkPath(homeDir: String): String =
        when {
            HostOs.isWindows() -> {
                // The SDK lives under the Local AppData dir. Prefer LOCALAPPDATA, fall back
                // to APPDATA, then to a conventional inferred path.
                val localAppData = System.getenv("LOCALAPPDATA")
                    ?: System.getenv("APPDATA")
                    ?: "$homeDir\\AppData\\Local"
                "$localAppData\\Android\\Sdk"
            }

            HostOs.isMac() -> "$homeDir/Library/Android/sdk"
            else -> "$homeDir/Android/Sdk"
        }

    /**
     * Candidates are tried in executableExtensions order, so the bare name wins over "name.exe".
     * Returns null when none exists. exists() also matches a directory of that name.
     */
    fun findExecutable(dir: String, name: String): String? =
        executableExtensions
            .map { extension -> File(dir, "$name$extension") }
            .firstOrNull { candidate -> candidate.exists() }
            ?.absolutePath
}
