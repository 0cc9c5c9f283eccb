/*
 * Calls the package's reveal on a real temp file, expecting success, then on a path under a
 * missing folder, expecting a failed Result rather than a throw.
 */
package adb

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileRevealerTest {

    @Test
    fun `reveal opens the file's folder, and fails where that folder doesn't exist`() = runBlocking {
        val file = File(Files.createTempDirectory("reveal").toFile(), "report.txt").apply { writeText("x") }
        assertTrue(reveal(file).isSuccess)
        assertTrue(reveal(File(file.parentFile, "gone/report.txt")).isFailure)
    }
}
