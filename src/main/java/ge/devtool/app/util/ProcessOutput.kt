/*
 * Holds one finished process's exit code and output text.
 */
package ge.devtool.app.util

data class ProcessOutput(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
) {
    val isSuccess: Boolean get() = exitCode == 0

    val combinedOutput: String
        get() = buildString {
            if (stdout.isNotBlank()) append(stdout)
            if (stderr.isNotBlank()) {
                // The newline is added only when stdout was appended, so blank stdout yields just
                // stderr.
                if (isNotBlank()) append("\n")
                append(stderr)
            }
        }
}
