package ge.devtool.app.storage

import java.io.File
import java.time.Instant

/** Appends one timestamped line for each audited action to `audit.log` in [AppPaths.dataDir]. */
object AuditLog {

    private val file: File = File(AppPaths.dataDir, "audit.log")

    /**
     * Synchronized so lines from threads in this process don't interleave.
     */
    @Synchronized
    fun log(category: String, action: String, device: String, details: String) {
        // The folder is made first because appendText fails when it's missing.
        AppPaths.dataDir.mkdirs()
        file.appendText("${Instant.now()} $category $action device=$device $details\n")
    }
}
