package adb

internal object AdbForwardParser {
    fun findForwardPort(s: String, remote: Int): Int? = findForwardPort(s.lines(), remote)

    // Looks at the last two columns of each line and returns the port that follows "tcp:<remote>"
    fun findForwardPort(lines: List<String>, remote: Int): Int? = lines
            .firstNotNullOfOrNull {
                val parts = it.trim().split(WHITESPACE).takeLast(2)
                if (parts.size == 2 && parts[0] == "tcp:$remote") {
                    // A non-numeric local port gives null, so the search continues with later
                    // lines.
                    parts[1].removePrefix("tcp:").toIntOrNull()
                } else null
            }

    private val WHITESPACE = Regex("\\s+")
}
