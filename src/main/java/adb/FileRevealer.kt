@file:JvmName("FileRevealer")

package adb

import ge.devtool.app.storage.HostOs
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OS-native "reveal this item". Unlike [FolderOpener] it selects the item rather than
 * opening its parent: Finder shows the enclosing folder with the item highlighted; Explorer
 * opens the folder with the item pre-selected. Other systems fall back to opening the folder.
 */
suspend fun reveal(file: File): Result<Unit> {
    // Only macOS and Windows have a command that selects the item itself; every other system opens
    // a folder instead.
    val command = when {
        HostOs.isMac() -> listOf("open", "-R", file.absolutePath)
        // "/select," and the path must stay one argument, because Explorer reads the path straight
        // after the comma.
        HostOs.isWindows() -> listOf("explorer", "/select,${file.absolutePath}")
        else -> {
            return withContext(Dispatchers.IO) {
                // A directory is opened as-is; for a file, its parent folder is opened.
                val folder = if (file.isDirectory) file else file.parentFile!!
                FolderOpener.openFolder(folder)
            }
        }
    }

    val result = ProcessRunner.run(command)
    // On Windows only a failure to run the command counts; on macOS a non-zero exit
    // code is reported as a failure too.
    if (!HostOs.isMac()) {
        // The output is discarded, so only whether the command could be run decides the result.
        return result.map { }
    }
    val output = result.getOrNull()
    return if (output != null && output.exitCode == 0) {
        Result.success(Unit)
    } else {
        // A run that succeeded but exited non-zero has no exception of its own, so one naming the
        // file is made.
        Result.failure(result.exceptionOrNull() ?: IOException("Finder couldn't show ${file.name}"))
    }
}
