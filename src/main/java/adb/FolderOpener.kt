/*
 * Chooses open, explorer or xdg-open by HostOs and runs it on the folder's absolute path through
 * ProcessRunner.
 */
package adb

import ge.devtool.app.storage.HostOs
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException

/** Opens a folder in the system's file manager. */
object FolderOpener {

    suspend fun openFolder(folder: File): Result<Unit> {
        val opener = when {
            HostOs.isMac() -> "open"
            HostOs.isWindows() -> "explorer"
            else -> "xdg-open"
        }
        return ProcessRunner.run(listOf(opener, folder.absolutePath)).mapCatching { output ->
            if (output.exitCode != 0) {
                throw IOException("$opener couldn't open ${folder.absolutePath}: ${output.combinedOutput}")
            }
        }
    }
}
